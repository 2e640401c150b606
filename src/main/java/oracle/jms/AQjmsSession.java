/*
 * Runs JMS session calls on one JDBC connection handed over by AQjmsConnection. Commit, rollback
 * and close act on that connection directly, unless the EmulatedXAHandler built on the same
 * connection reports a global transaction. The constructor adds the session to its owning
 * connection, so closing that connection closes the session too. close() reverses each step: it
 * removes the session from the connection and the session monitor and gives the database
 * connection back. Every messaging, producer and consumer method throws JMS-102.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Class AQjmsSession is the implementation of the JMS Session, QueueSession and
 * TopicSession API interfaces. Each session works on its own database connection,
 * which does not auto-commit, and watches for global transactions through its
 * EmulatedXAHandler. Messages, producers, consumers and browsers are not supported.
 */
public class AQjmsSession implements Session, QueueSession, TopicSession
{
  /** 10 for a queue session, 20 for a topic session, 30 for a generic one. */
  int sess_type;

  /**
   * Stored as given, with no check. createSession(Session.SESSION_TRANSACTED) passes the session
   * mode through, so this holds 0 and m_transacted is true; createSession() stores
   * AUTO_ACKNOWLEDGE (1).
   */
  private final int m_ackMode;
  private final boolean m_transacted;
  private final AQjmsConnection m_conn;
  private final AQjmsGeneralDBConnection m_genConn;
  /**
   * Built on the same database connection as the session, so its answer about a global transaction
   * concerns the work this session does; commit, rollback and preClose ask it.
   */
  private final EmulatedXAHandler m_xaHandler;
  /**
   * Read only by close(), which makes a second close return at once.
   */
  private boolean m_closed;

  AQjmsSession(AQjmsConnection jms_conn, int ackMode, boolean transacted, int type,
               AQjmsGeneralDBConnection genConn) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsSession.constructor", "type " + type);
    m_ackMode = ackMode;
    m_transacted = transacted;
    sess_type = type;
    m_conn = jms_conn;
    m_genConn = genConn;
    // Built before the session is registered: if this throws, the connection never lists the
    // session, and createAQjmsSession gives the database connection back because no session was
    // returned.
    m_xaHandler = new EmulatedXAHandler(genConn.getDBConnection(), this);
    // Kept last, so the connection only lists fully built sessions, which its close() then closes
    // one by one.
    jms_conn.addSession(this);
  }

  /**
   * The database connection this session works on.
   */
  public Connection getDBConnection()
  {
    return m_genConn.getDBConnection();
  }

  /**
   * Describes the session's database connection from its metadata; never throws, so a
   * closed session still answers.
   */
  public String getSessionInfo()
  {
    // The XA flag is true only when the database connection was opened through an XADataSource. An
    // example result is "URL=jdbc:oracle:thin:@h:1521:s, user=SCOTT, XA=false, type=10".
    String info = "XA=" + (m_genConn.getXAConnection() != null) + ", type=" + sess_type;
    try
    {
      DatabaseMetaData md = getDBConnection().getMetaData();
      return "URL=" + md.getURL() + ", user=" + md.getUserName() + ", " + info;
    }
    catch (Exception ex)
    {
      // Any failure while reading the metadata, including one on a closed connection, still yields
      // the XA flag and type, followed by the failure's message.
      return info + ", database connection unavailable: " + ex.getMessage();
    }
  }

  /**
   * Called when a global transaction completes. No consumers are served, so none waits
   * to be restarted.
   */
  void restartConsumers()
  {
    AQjmsOracleDebug.trace(3, "AQjmsSession.restartConsumers", "enter");
  }

  public boolean getTransacted() throws JMSException
  {
    return m_transacted;
  }

  public int getAcknowledgeMode() throws JMSException
  {
    return m_ackMode;
  }

  /**
   * Commits the work on the database connection; refused inside a global transaction.
   */
  public synchronized void commit() throws JMSException
  {
    // A global transaction is completed by its transaction manager through the XA resource, so a
    // local commit here would split it. JMS-239 reads "Cannot call commit in a distributed
    // transaction".
    if (m_xaHandler.inGlobalTrans(true))
    {
      AQjmsError.throwTranInProgressEx(239, "commit");
    }
    try
    {
      // Auto-commit was switched off when the connection manager handed this connection out, so
      // this commit ends all work since the last commit or rollback.
      getDBConnection().commit();
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  /**
   * Rolls back the work on the database connection; inside a global transaction it
   * marks that transaction rollback-only instead.
   */
  public synchronized void rollback() throws JMSException
  {
    if (m_xaHandler.inGlobalTrans(true))
    {
      // The session does not undo the work itself; it only ensures that the global transaction
      // cannot commit it.
      m_xaHandler.setRollbackOnlyIfInGlobalTxn();
      return;
    }
    try
    {
      getDBConnection().rollback();
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  /**
   * Run by close(): a transacted session rolls back the work it did not commit, unless
   * that work is part of a global transaction.
   */
  protected synchronized void preClose() throws JMSException
  {
    if (m_transacted && !m_xaHandler.inGlobalTrans(true))
    {
      // rollback() asks the handler again. Because the condition above already excluded a global
      // transaction, this always takes the local JDBC rollback path.
      rollback();
    }
  }

  /**
   * Closes the session and gives its database connection back.
   */
  public synchronized void close() throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsSession.close", "enter");
    if (m_closed)
    {
      return;
    }
    try
    {
      // If this rollback throws, the finally block still closes the session and returns its
      // connection, and the exception then reaches the caller.
      preClose();
    }
    finally
    {
      // Set before the connection is closed, so even if m_genConn.close() throws, a later close()
      // call returns early instead of closing the connection twice.
      m_closed = true;
      m_genConn.close();
      // Safe while AQjmsConnection.close() is looping over its sessions: its copy-on-write list
      // iterates over a snapshot, so removing an entry does not disturb that loop.
      m_conn.removeSession(this);
      AQjmsSessionMonitor.getInstance().unregisterSession(m_conn, this);
    }
  }

  /**
   * Messages are not delivered to listeners, so there is nothing to run.
   */
  public void run()
  {
    try
    {
      // Runnable.run cannot throw a checked exception, so the JMS-102 error is printed instead of
      // thrown, and the caller sees a normal return.
      AQjmsError.throwEx(102);
    }
    catch (JMSException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Each method from here to the end throws JMS-102 "Feature not supported" through
   * AQjmsError.throwEx, which always throws. The return null statements only satisfy Java's rule
   * that a method with a return type must return a value.
   */
  public BytesMessage createBytesMessage() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MapMessage createMapMessage() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public Message createMessage() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public ObjectMessage createObjectMessage() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public ObjectMessage createObjectMessage(Serializable object) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public StreamMessage createStreamMessage() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TextMessage createTextMessage() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TextMessage createTextMessage(String text) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  /**
   * Throws, unlike restartConsumers, because this is a public JMS call that a caller would expect
   * to redeliver messages, whereas restartConsumers is an internal hook that can safely do
   * nothing.
   */
  public void recover() throws JMSException
  {
    AQjmsError.throwEx(102);
  }

  public MessageListener getMessageListener() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public void setMessageListener(MessageListener listener) throws JMSException
  {
    AQjmsError.throwEx(102);
  }

  public MessageProducer createProducer(Destination destination) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createConsumer(Destination destination,
      String messageSelector) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector,
      boolean noLocal) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createSharedConsumer(Topic topic,
      String sharedSubscriptionName) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName,
      String messageSelector) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public Queue createQueue(String queueName) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public Topic createTopic(String topicName) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TopicSubscriber createDurableSubscriber(Topic topic,
      String name) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name,
      String messageSelector, boolean noLocal) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createDurableConsumer(Topic topic, String name,
      String messageSelector, boolean noLocal) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createSharedDurableConsumer(Topic topic,
      String name) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public MessageConsumer createSharedDurableConsumer(Topic topic, String name,
      String messageSelector) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public void unsubscribe(String name) throws JMSException
  {
    AQjmsError.throwEx(102);
  }

  public QueueReceiver createReceiver(Queue queue) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public QueueReceiver createReceiver(Queue queue,
      String messageSelector) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public QueueSender createSender(Queue queue) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TopicSubscriber createSubscriber(Topic topic, String messageSelector,
      boolean noLocal) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }
}
