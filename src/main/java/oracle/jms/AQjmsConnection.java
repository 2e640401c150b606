package oracle.jms;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Class AQjmsConnection is the implementation of the JMS Connection, QueueConnection
 * and TopicConnection API interfaces. Its database connections come from connMgr, one
 * for each session; it provides Session creation methods.
 */
public class AQjmsConnection implements javax.jms.Connection, QueueConnection,
    TopicConnection
{
  AQjmsDBConnMgr connMgr;

  /** 10 for a queue connection, 20 for a topic connection, 30 for a generic one. */
  int conn_type;

  /** Taken once, from the first database connection a session uses. */
  String connection_id;

  private boolean m_closed;
  private boolean m_compliant;
  private final List<AQjmsSession> m_sessions = new CopyOnWriteArrayList<>();

  void initialize(int type)
  {
    AQjmsOracleDebug.trace(5, "AQjmsConnection.initialize", "type " + type);
    conn_type = type;
  }

  boolean isClosed()
  {
    return m_closed;
  }

  void setCompliant(boolean compliant)
  {
    m_compliant = compliant;
  }

  /**
   * Builds the ID from the user, URL and identity of the database connection.
   */
  void setConnectionID(Connection dbConn) throws JMSException
  {
    try
    {
      DatabaseMetaData md = dbConn.getMetaData();
      connection_id = md.getUserName() + "@" + md.getURL() + "#"
                      + Integer.toHexString(System.identityHashCode(dbConn));
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  String getConnectionID()
  {
    return connection_id;
  }

  /** Called by each session as it is built, so close() can close it. */
  void addSession(AQjmsSession sess)
  {
    m_sessions.add(sess);
  }

  /** Called by each session as it closes. */
  void removeSession(AQjmsSession sess)
  {
    m_sessions.remove(sess);
  }

  /**
   * Creates a plain session with the rules of the XA session methods: a closed
   * connection is refused (114); a queue session (10) needs a queue connection and a
   * topic session (20) a topic connection, else 107 names the connection's kind; the
   * database connection is given back when the session cannot be built.
   */
  private synchronized AQjmsSession createAQjmsSession(boolean transacted, int ackMode,
      int type) throws JMSException
  {
    AQjmsSession sess = null;
    AQjmsOracleDebug.trace(5, "AQjmsConnection.createAQjmsSession", "enter");

    if (isClosed())
    {
      AQjmsError.throwIllegalStateEx(114, null);
    }
    if (type != 30 && type != conn_type)
    {
      AQjmsError.throwEx(107, (conn_type == 10) ? "QueueConnection"
                              : (conn_type == 20) ? "TopicConnection" : "Connection");
    }

    AQjmsGeneralDBConnection genConn = connMgr.getConnection(false);
    try
    {
      if (connection_id == null)
        setConnectionID(genConn.getDBConnection());
      sess = new AQjmsSession(this, ackMode, transacted, type, genConn);
    }
    finally
    {
      try
      {
        if (sess == null)
          genConn.close();
      }
      catch (Exception ex)
      {
        // the original exception propagates
      }
    }
    AQjmsSessionMonitor.getInstance().registerSession(this, sess);
    AQjmsOracleDebug.trace(5, "AQjmsConnection.createAQjmsSession", "exit");
    return sess;
  }

  // Implements Connection interface ---------------------------

  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    return createAQjmsSession(transacted, acknowledgeMode, 30);
  }

  public Session createSession(int sessionMode) throws JMSException
  {
    return createAQjmsSession(sessionMode == Session.SESSION_TRANSACTED, sessionMode, 30);
  }

  public Session createSession() throws JMSException
  {
    return createAQjmsSession(false, Session.AUTO_ACKNOWLEDGE, 30);
  }

  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
      throws JMSException
  {
    return createAQjmsSession(transacted, acknowledgeMode, 10);
  }

  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
      throws JMSException
  {
    return createAQjmsSession(transacted, acknowledgeMode, 20);
  }

  /**
   * Closes the sessions, then the connection manager, and leaves the session monitor.
   */
  public synchronized void close() throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsConnection.close", "enter");
    if (m_closed)
    {
      return;
    }
    m_closed = true;
    for (AQjmsSession sess : m_sessions)
    {
      sess.close();
    }
    connMgr.close();
    AQjmsSessionMonitor.getInstance().unregisterConnection(this);
  }

  /** No consumers are served, so there is no delivery to start. */
  public void start() throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsConnection.start", "enter");
  }

  /** No consumers are served, so there is no delivery to stop. */
  public void stop() throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsConnection.stop", "enter");
  }

  public String getClientID() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public void setClientID(String clientID) throws JMSException
  {
    AQjmsError.throwEx(102);
  }

  public ConnectionMetaData getMetaData() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public ExceptionListener getExceptionListener() throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public void setExceptionListener(ExceptionListener listener) throws JMSException
  {
    AQjmsError.throwEx(102);
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination,
      String messageSelector, ServerSessionPool sessionPool, int maxMessages)
      throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
      ServerSessionPool sessionPool, int maxMessages) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
      ServerSessionPool sessionPool, int maxMessages) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public ConnectionConsumer createSharedConnectionConsumer(Topic topic,
      String subscriptionName, String messageSelector, ServerSessionPool sessionPool,
      int maxMessages) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
      String subscriptionName, String messageSelector, ServerSessionPool sessionPool,
      int maxMessages) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }

  public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic,
      String subscriptionName, String messageSelector, ServerSessionPool sessionPool,
      int maxMessages) throws JMSException
  {
    AQjmsError.throwEx(102);
    return null;
  }
}
