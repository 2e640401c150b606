/*
 * Starts an H2 TCP server and opens two XA connections to it, one by host, SID and port and one
 * from an H2 XADataSource. Each session inserts a row inside a global transaction, once for a
 * commit and once for a rollback. After each outcome the table is printed through a separate
 * connection. The session monitor's counts and dumps follow, and then everything is closed.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;

/**
 * The library's example: two XA sessions, one from a host/SID/port factory and one from
 * an XADataSource factory, share global transactions that Geronimo's transaction
 * manager commits and rolls back. H2 on the loopback is the database.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // Port 0 lets the server pick a free port, which getPort reads back; -ifNotExists lets the
    // first remote connection create the in-memory database.
    Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
    String url = "jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:example";
    Connection reader = DriverManager.getConnection(url, "sa", "");
    reader.createStatement().execute("CREATE TABLE messages (text VARCHAR(40))");

    AQjmsXAConnection byHost = (AQjmsXAConnection )new AQjmsXAConnectionFactory(
        "localhost", "example", server.getPort(), "thin").createXAConnection("sa", "");
    JdbcDataSource xaDS = new JdbcDataSource();
    xaDS.setURL(url);
    xaDS.setUser("sa");
    AQjmsXAConnection byXADS = (AQjmsXAConnection )new AQjmsXAConnectionFactory(xaDS)
        .createXAConnection();
    AQjmsXASession[] sessions = { (AQjmsXASession )byHost.createXASession(),
                                  (AQjmsXASession )byXADS.createXASession() };

    TransactionManager tm = new TransactionManagerImpl();
    for (String outcome : new String[] { "commit", "rollback" })
    {
      tm.begin();
      for (AQjmsXASession sess : sessions)
      {
        // Both resources join the same transaction, so the commit keeps both rows and the rollback
        // drops both; the second listing still shows only the two commit rows.
        tm.getTransaction().enlistResource(sess.getXAResource());
        PreparedStatement insert = sess.getDBConnection().prepareStatement(
            "INSERT INTO messages VALUES (?)");
        // Each row names the outcome and the class of the session's resource, so the printout
        // shows which kind of resource carried it.
        insert.setString(1, outcome + " through " + sess.getXAResource().getClass().getSimpleName());
        insert.execute();
      }
      if (outcome.equals("commit"))
        tm.commit();
      else
        tm.rollback();
      System.out.println("After " + outcome + ", the database holds:");
      ResultSet rs = reader.createStatement().executeQuery("SELECT text FROM messages");
      while (rs.next())
        System.out.println("  " + rs.getString(1));
    }

    // Counts and dumps are taken while both connections and their sessions are still open.
    AQjmsSessionMonitor monitor = AQjmsSessionMonitor.getInstance();
    System.out.println("Connections: " + monitor.getConnectionCount()
                       + ", sessions: " + monitor.getSessionCount());
    monitor.dumpAllConnections();
    monitor.dumpSessionCountPerConnection();
    monitor.dumpSessionDBInfo();

    // The XA connections close before the reader and the server they depend on.
    byHost.close();
    byXADS.close();
    reader.close();
    server.stop();
  }
}
