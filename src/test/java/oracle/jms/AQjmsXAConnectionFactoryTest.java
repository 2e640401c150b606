/*
 * Opens an XA connection from each of eight factory configurations, with and without credentials,
 * and checks which database and user each session lands on. It also checks that a wrong password
 * fails and that the XA context is reported as unsupported.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.naming.InitialContext;
import javax.sql.XADataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;
import org.junit.Test;

/** XA connections from each way a factory is configured, and the unsupported XA context. */
public class AQjmsXAConnectionFactoryTest
{
  private static final String URL = "jdbc:h2:mem:factory";

  static JdbcDataSource dataSource(String url)
  {
    JdbcDataSource ds = new JdbcDataSource();
    ds.setURL(url);
    ds.setUser("sa");
    return ds;
  }

  /** A session on conn works on database factory as user. */
  private static void assertConnects(XAConnection conn, String user) throws Exception
  {
    AQjmsSession sess = (AQjmsSession )conn.createXASession();
    DatabaseMetaData md = sess.getDBConnection().getMetaData();
    // Checking the URL shows that the factory given both a data source on other and a URL is
    // expected to reach factory.
    assertTrue(md.getURL(), md.getURL().endsWith("mem:factory"));
    assertEquals(user, md.getUserName());
    conn.close();
  }

  @Test
  public void everyConfigurationMakesXAConnections() throws Exception
  {
    // The setup connection stays open, so the in-memory database and the users made here outlive
    // each closed connection.
    Connection setup = DriverManager.getConnection(URL, "sa", "");
    setup.createStatement().execute("CREATE USER app PASSWORD 'secret' ADMIN");
    // the account without a name takes the connections a URL opens without credentials
    setup.createStatement().execute("CREATE USER \"\" PASSWORD ''");
    JdbcDataSource ds = dataSource(URL);
    new InitialContext().bind("jdbc/factory", ds);
    Properties props = new Properties();
    props.setProperty("user", "sa");
    Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
    try
    {
      AQjmsXAConnectionFactory[] factories = {
          new AQjmsXAConnectionFactory(URL, props),
          new AQjmsXAConnectionFactory(URL, (Properties )null),
          new AQjmsXAConnectionFactory((XADataSource )ds),
          new AQjmsXAConnectionFactory("jdbc/factory"),
          new AQjmsXAConnectionFactory(ds, (AQjmsXAResourceFactory )null),
          new AQjmsXAConnectionFactory("jdbc/factory", (AQjmsXAResourceFactory )null),
          new AQjmsXAConnectionFactory(dataSource("jdbc:h2:mem:other"), URL, props),
          new AQjmsXAConnectionFactory("localhost", "factory", server.getPort(), "thin") };
      // H2 stores names in upper case, so sa becomes SA. The two configurations that give no user,
      // the URL with null Properties and the host form, connect as the unnamed account.
      String[] usersWithoutCredentials = { "SA", "", "SA", "SA", "SA", "SA", "SA", "" };
      for (int i = 0; i < factories.length; i++)
      {
        assertConnects(factories[i].createXAConnection(), usersWithoutCredentials[i]);
        assertConnects(factories[i].createXAConnection("app", "secret"), "APP");
      }
      // a null credential keeps the factory's own
      assertConnects(factories[0].createXAConnection(null, ""), "SA");
    }
    finally
    {
      server.stop();
    }
    // Giving credentials leaves the caller's Properties unchanged.
    assertEquals("{user=sa}", props.toString());
    // The first database connection is opened while the connection is built, so a wrong password
    // fails at once.
    assertThrows(JMSException.class,
        () -> new AQjmsXAConnectionFactory(URL, props).createXAConnection("app", "wrong"));
  }

  @Test
  public void xaContextIsReportedUnsupported()
  {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try
    {
      assertNull(new AQjmsXAConnectionFactory().createXAContext());
      assertNull(new AQjmsXAConnectionFactory().createXAContext("sa", ""));
    }
    finally
    {
      System.setErr(err);
    }
    // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
    // counts the occurrences. Two calls should give two JMS-102 lines.
    assertEquals(2, out.toString().split("JMS-102", -1).length - 1);
  }
}
