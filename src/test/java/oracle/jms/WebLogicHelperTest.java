/*
 * Simulates a WebLogic server by setting weblogic.Name and binding a Geronimo transaction manager
 * in JNDI. It checks that a URL-based factory refuses to make XA connections. It checks that a
 * data-source session's XA resource leaves its work in place on a global rollback. It also checks
 * that a plain transacted session still defers to the bound manager.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.Properties;

import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XAConnection;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.junit.Test;

/** XA connections, XA resources and plain sessions inside a WebLogic server. */
public class WebLogicHelperTest
{
  private static final String URL = "jdbc:h2:mem:wls";

  @Test
  public void insideWebLogicTheServerDrivesTheDataSource() throws Exception
  {
    System.setProperty("weblogic.Name", "AdminServer");
    // Makes "/" the JNDI provider's name separator, so the dotted name below is bound as one name.
    System.setProperty("org.osjava.sj.delimiter", "/");
    TransactionManager tm = new TransactionManagerImpl();
    new InitialContext().bind("javax.transaction.TransactionManager", tm);
    Properties props = new Properties();
    props.setProperty("user", "sa");
    AQjmsXAConnectionFactory urlFactory = new AQjmsXAConnectionFactory(URL, props);
    // Both forms of createXAConnection throw on the URL factory here.
    assertThrows(UnsupportedOperationException.class, urlFactory::createXAConnection);
    assertThrows(UnsupportedOperationException.class,
                 () -> urlFactory.createXAConnection("sa", ""));

    XAConnection conn = new AQjmsXAConnectionFactory(
        AQjmsXAConnectionFactoryTest.dataSource(URL), null).createXAConnection();
    AQjmsXASession xaSess = (AQjmsXASession )conn.createXASession();
    Connection db = xaSess.getDBConnection();
    db.createStatement().execute("CREATE TABLE t (v INT)");
    tm.begin();
    tm.getTransaction().enlistResource(xaSess.getXAResource());
    db.createStatement().execute("INSERT INTO t VALUES (1)");
    // The insert made after enlisting is still counted once this rollback returns.
    tm.rollback();
    // the session's resource ignored the rollback
    assertEquals(1, AQjmsXAResourceTest.count(db, "t"));

    // a plain session's handler found the server's transaction manager
    Session sess = conn.createSession(true, Session.SESSION_TRANSACTED);
    // With a global transaction active, the plain session's commit must be refused.
    tm.begin();
    assertThrows(TransactionInProgressException.class, sess::commit);
    tm.rollback();
  }
}
