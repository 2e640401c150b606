/*
 * Checks that a transacted plain session, on a connection whose transaction manager is bound in
 * JNDI, defers to the global transaction. Its commit fails with 239 while a transaction is active,
 * its rollback marks the transaction rollback-only, and consumers restart only when the
 * transaction ends. Restarts are counted from level-3 trace output, which is captured from
 * standard out while the test runs.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.junit.Test;

/** Plain sessions in a container whose transaction manager is bound in JNDI. */
public class EmulatedXAHandlerTest
{
  private final ByteArrayOutputStream m_trace = new ByteArrayOutputStream();

  private int restarts()
  {
    // Limit -1 keeps trailing empty pieces, so a match at the very end still counts; for example,
    // two matches give three pieces.
    return m_trace.toString().split("AQjmsSession.restartConsumers", -1).length - 1;
  }

  @Test
  public void globalTransactionDecidesForPlainSessions() throws Exception
  {
    System.setProperty(AQjmsOracleDebug.TRACE_LEVEL_PROPERTY, "3");
    TransactionManager tm = new TransactionManagerImpl();
    new InitialContext().bind("java:comp/pm/TransactionManager", tm);
    Properties props = new Properties();
    props.setProperty("user", "sa");
    Session sess = new AQjmsXAConnection("jdbc:h2:mem:container", props, 30)
                       .createSession(true, Session.SESSION_TRANSACTED);
    PrintStream out = System.out;
    System.setOut(new PrintStream(m_trace, true));
    try
    {
      tm.begin();
      assertEquals("239", assertThrows(TransactionInProgressException.class, sess::commit)
                              .getErrorCode());
      assertEquals(0, restarts());
      tm.commit();
      // The restart comes when the global transaction completes, not at the refused commit.
      assertEquals(1, restarts());

      // the next transaction gets a synchronization of its own
      tm.begin();
      // The rollback does not throw; it only marks the global transaction, and the restart waits
      // for its end.
      sess.rollback();
      assertEquals(Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
      assertEquals(1, restarts());
      tm.rollback();
      assertEquals(2, restarts());
    }
    finally
    {
      System.setOut(out);
    }
  }
}
