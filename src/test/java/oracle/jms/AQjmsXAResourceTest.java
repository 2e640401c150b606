/*
 * Runs one commit-then-rollback round under a Geronimo transaction manager for three connection
 * factories. The first is given an XADataSource, the second a URL and properties, and the third a
 * resource factory supplied by the caller. The test checks which XAResource each session ends up
 * with. Each round gets its own table in the same named in-memory H2 database.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import javax.jms.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/** Each XA resource a session gets, under a real transaction manager. */
public class AQjmsXAResourceTest
{
  private static final String URL = "jdbc:h2:mem:xaresource";

  /**
   * Reads the single row of a COUNT(*) query; the WebLogic test uses it too.
   */
  static int count(Connection db, String table) throws Exception
  {
    ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
    rs.next();
    return rs.getInt(1);
  }

  /**
   * Work on the session's DB connection is kept by a commit and undone by a rollback;
   * returns the session's XA resource.
   */
  static XAResource commitThenRollback(XAConnection conn, String table) throws Exception
  {
    TransactionManager tm = new TransactionManagerImpl();
    AQjmsXASession sess = (AQjmsXASession )conn.createXASession();
    // A separate connection sees only committed rows, so it can tell a kept insert from one still
    // pending.
    Connection reader = DriverManager.getConnection(URL, "sa", "");
    reader.createStatement().execute("CREATE TABLE " + table + " (v INT)");
    // The first pass commits one row, and the second inserts another and rolls it back; two
    // inserts should leave a count of 1 both for the reader and for the session itself.
    for (boolean commit : new boolean[] { true, false })
    {
      tm.begin();
      // Enlisting before the insert puts the insert inside the transaction that the commit or
      // rollback then ends.
      tm.getTransaction().enlistResource(sess.getXAResource());
      sess.getDBConnection().createStatement().execute("INSERT INTO " + table + " VALUES (1)");
      if (commit)
        tm.commit();
      else
        tm.rollback();
      assertEquals(1, count(reader, table));
      assertEquals(1, count(sess.getDBConnection(), table));
    }
    return sess.getXAResource();
  }

  @Test
  public void eachResourceCommitsAndRollsBack() throws Exception
  {
    JdbcDataSource ds = AQjmsXAConnectionFactoryTest.dataSource(URL);
    Properties props = new Properties();
    props.setProperty("user", "sa");

    // The XADataSource factory gives AQjmsXAResource, and the URL factory gives the emulated
    // resource.
    assertTrue(commitThenRollback(new AQjmsXAConnectionFactory((XADataSource )ds)
        .createXAConnection(), "driver") instanceof AQjmsXAResource);
    assertTrue(commitThenRollback(new AQjmsXAConnectionFactory(URL, props)
        .createXAConnection(), "emulated") instanceof AQjmsEmulatedXAResource);

    XAResource[] made = new XAResource[1];
    AQjmsXAResourceFactory callers = session -> made[0] = new AQjmsEmulatedXAResource(session);
    // The caller's factory is used as given: the session returns the very resource that factory
    // built.
    XAResource used = commitThenRollback(new AQjmsXAConnectionFactory(ds, callers)
        .createXAConnection(), "callers");
    assertSame(made[0], used);
  }
}
