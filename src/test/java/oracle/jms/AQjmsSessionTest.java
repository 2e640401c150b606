/*
 * Runs plain sessions directly on their database connection. It covers commit and rollback on a
 * transacted session and what closing it does to uncommitted work. It also checks which session
 * kinds a queue connection allows before and after it closes.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Session;

import org.h2.tools.Server;
import org.junit.Test;

/** Plain sessions outside a container, on a driver connection. */
public class AQjmsSessionTest
{
  @Test
  public void transactedSessionActsOnItsDBConnection() throws Exception
  {
    // Port 0 picks a free port. The reader and the session both reach one in-memory database
    // through it, so the reader sees only what the session committed.
    Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
    try
    {
      Connection reader = DriverManager.getConnection(
          "jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:session", "sa", "");
      reader.createStatement().execute("CREATE TABLE t (v INT)");
      AQjmsConnection conn = (AQjmsConnection )new AQjmsXAConnectionFactory(
          "localhost", "session", server.getPort(), "thin").createXAConnection("sa", "");
      AQjmsSession sess = (AQjmsSession )conn.createSession(true, Session.SESSION_TRANSACTED);
      Connection db = sess.getDBConnection();
      db.createStatement().execute("INSERT INTO t VALUES (1)");
      sess.commit();
      db.createStatement().execute("INSERT INTO t VALUES (2)");
      sess.rollback();
      // Row 1 was committed and row 2 was rolled back, which leaves one row.
      assertEquals(1, AQjmsXAResourceTest.count(db, "t"));
      db.createStatement().execute("INSERT INTO t VALUES (3)");
      sess.close();
      assertTrue(db.isClosed());
      // Row 3 was never committed, so after close the reader still counts 1.
      assertEquals(1, AQjmsXAResourceTest.count(reader, "t"));
    }
    finally
    {
      server.stop();
    }
  }

  @Test
  public void plainSessionsFollowTheConnectionKind() throws Exception
  {
    Properties props = new Properties();
    props.setProperty("user", "sa");
    AQjmsXAConnection queue = new AQjmsXAConnection("jdbc:h2:mem:kinds", props, 10);
    // A topic session (20) on a queue connection (10) fails with 107, while a generic session (30)
    // passes on any kind of connection.
    JMSException ex = assertThrows(JMSException.class, () -> queue.createTopicSession(false, 1));
    assertEquals("JMS-107: Operation not allowed on QueueConnection", ex.getMessage());
    assertNotNull(queue.createQueueSession(false, Session.AUTO_ACKNOWLEDGE));
    assertNotNull(queue.createSession());
    queue.close();
    assertEquals("114", assertThrows(IllegalStateException.class, queue::createSession)
                            .getErrorCode());
  }
}
