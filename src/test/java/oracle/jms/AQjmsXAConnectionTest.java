/*
 * Checks what an XA connection opened from a JDBC URL hands out. It gives only the session kind
 * its type code allows, and takes its connection ID from the first session's database connection.
 * It closes a session's database connection when setting up the resource fails. Its XA sessions
 * refuse a local commit and rollback. One helper opens connections to a single in-memory H2
 * database, and another checks both the JMS error code and the end of the message.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.TransactionInProgressException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** XA sessions from an XA connection, and their rules. */
public class AQjmsXAConnectionTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
   * every connection in these tests reaches the same data.
   */
  private static final String URL = "jdbc:h2:mem:xaconnection;DB_CLOSE_DELAY=-1";

  private static AQjmsXAConnection connection(int type) throws JMSException
  {
    Properties props = new Properties();
    props.setProperty("user", "sa");
    return new AQjmsXAConnection(URL, props, type);
  }

  /**
   * Requires the call to throw the given JMSException type with the given error code and a message
   * ending in text; the full message is used as the failure text, so a mismatch shows what was
   * actually said.
   */
  private static <T extends JMSException> void assertError(Class<T> type, String code,
      String text, ThrowingRunnable call)
  {
    T ex = assertThrows(type, call);
    assertEquals(code, ex.getErrorCode());
    assertTrue(ex.getMessage(), ex.getMessage().endsWith(text));
  }

  @Test
  public void sessionsFollowTheConnectionKind() throws Exception
  {
    // Judging by the error texts below, code 30 gives a connection that names itself XAConnection,
    // 10 gives XAQueueConnection and 20 gives XATopicConnection.
    AQjmsXAConnection generic = connection(30);
    AQjmsXAConnection queue = connection(10);
    AQjmsXAConnection topic = connection(20);
    assertNotNull(generic.createXASession());
    assertNotNull(queue.createXAQueueSession());
    assertNotNull(topic.createXATopicSession());
    // Error 107 ends with the name of the connection it was raised on, so each mismatched call is
    // checked against that name.
    assertError(JMSException.class, "107", " on XAConnection", generic::createXAQueueSession);
    assertError(JMSException.class, "107", " on XATopicConnection", topic::createXAQueueSession);
    assertError(JMSException.class, "107", " on XAConnection", generic::createXATopicSession);
    assertError(JMSException.class, "107", " on XAQueueConnection", queue::createXATopicSession);

    // After close, even the session kind that worked before fails, with code 114 and an
    // IllegalStateException.
    queue.close();
    assertError(IllegalStateException.class, "114", "Connection is closed",
                queue::createXAQueueSession);
  }

  @Test
  public void connectionIdComesFromTheFirstSessionsDBConnection() throws Exception
  {
    AQjmsXAConnection conn = connection(30);
    // No ID exists until a session has been made.
    assertNull(conn.getConnectionID());
    AQjmsSession first = (AQjmsSession )conn.createXASession();
    String id = conn.getConnectionID();
    assertTrue(id, id.startsWith("SA@jdbc:h2:mem:xaconnection"));
    // The ID is the upper-cased user, "@", the URL and the hex identity hash of the first
    // session's DB connection; for user "sa" it starts "SA@jdbc:h2:mem:xaconnection".
    assertTrue(id.endsWith(Integer.toHexString(System.identityHashCode(first.getDBConnection()))));
    // A later session must leave the ID unchanged.
    conn.createXASession();
    assertEquals(id, conn.getConnectionID());
  }

  @Test
  public void failedSessionGivesItsDBConnectionBack() throws Exception
  {
    Connection[] taken = new Connection[1];
    // The resource factory records the session's DB connection and then fails, so the test can
    // check that the SQLException is linked into the JMSException and that the connection was
    // closed.
    AQjmsXAConnection conn = new AQjmsXAConnection(
        AQjmsXAConnectionFactoryTest.dataSource(URL), session ->
        {
          taken[0] = session.getDBConnection();
          throw new SQLException("no resource");
        }, null, null, 30);
    JMSException ex = assertThrows(JMSException.class, conn::createXASession);
    assertEquals("no resource", ex.getLinkedException().getMessage());
    assertTrue(taken[0].isClosed());
  }

  @Test
  public void xaSessionRules() throws Exception
  {
    AQjmsXASession generic = (AQjmsXASession )connection(30).createXASession();
    AQjmsXASession queue = (AQjmsXASession )connection(10).createXAQueueSession();
    AQjmsXASession topic = (AQjmsXASession )connection(20).createXATopicSession();
    // Each session serves as its own plain, queue or topic session view, and refuses the other
    // views with 107.
    assertSame(generic, generic.getSession());
    assertSame(queue, queue.getQueueSession());
    assertSame(topic, topic.getTopicSession());
    assertError(JMSException.class, "107", " on XASession", generic::getQueueSession);
    assertError(JMSException.class, "107", " on XATopicSession", topic::getQueueSession);
    assertError(JMSException.class, "107", " on XASession", generic::getTopicSession);
    assertError(JMSException.class, "107", " on XAQueueSession", queue::getTopicSession);
    // Code 239 for both commit and rollback: the outcome of an XA session belongs to the global
    // transaction.
    assertError(TransactionInProgressException.class, "239", "call commit in a distributed transaction",
                generic::commit);
    assertError(TransactionInProgressException.class, "239", "call rollback in a distributed transaction",
                generic::rollback);

    Connection db = generic.getDBConnection();
    // Closing the session also closes its DB connection.
    generic.close();
    assertTrue(db.isClosed());
  }
}
