/*
 * Checks the session monitor's counts and dump output as seen through the platform MBean server.
 * Two XA connections get one XA session each, and a plain session is opened and closed again on
 * one of them. The counts are read before and after one connection closes. The monitor's three
 * dump operations are then captured from standard output and compared line by line.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/** The session monitor, read through the platform MBean server. */
public class AQjmsSessionMonitorTest
{
  @Test
  public void countsAndDumpsThroughJMX() throws Exception
  {
    Properties props = new Properties();
    props.setProperty("user", "sa");
    AQjmsXAConnectionFactory factory = new AQjmsXAConnectionFactory("jdbc:h2:mem:monitor", props);
    AQjmsXAConnection closed = (AQjmsXAConnection )factory.createXAConnection();
    AQjmsXAConnection open = (AQjmsXAConnection )factory.createXAConnection();
    closed.createXASession();
    open.createXASession();
    AQjmsSession closedSession = (AQjmsSession )open.createSession();
    closedSession.close();
    MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
    ObjectName monitor = new ObjectName("oracle.jms:type=AQjmsSessionMonitor");
    // The closed plain session is not counted, so two XA sessions remain.
    assertEquals(2, jmx.getAttribute(monitor, "ConnectionCount"));
    assertEquals(2, jmx.getAttribute(monitor, "SessionCount"));
    closed.close();
    assertEquals(1, jmx.getAttribute(monitor, "ConnectionCount"));
    assertEquals(1, jmx.getAttribute(monitor, "SessionCount"));

    PrintStream out = System.out;
    ByteArrayOutputStream dump = new ByteArrayOutputStream();
    System.setOut(new PrintStream(dump, true));
    try
    {
      for (String op : new String[] { "dumpAllConnections", "dumpSessionCountPerConnection",
                                      "dumpSessionDBInfo" })
        jmx.invoke(monitor, op, null, null);
    }
    finally
    {
      System.setOut(out);
    }
    // The ID holds the identity hash of the database connection, so the test reads it back instead
    // of building it.
    String id = open.getConnectionID();
    // Drops bracketed prefixes made of digits, dashes, colons and spaces, and the class-name
    // prefix, then splits at any line break.
    String[] lines = dump.toString().replaceAll("\\[[-0-9: ]+\\] ", "")
                         .replace("AQjmsSessionMonitor: ", "").split("\\R");
    assertArrayEquals(new String[] {
        "Total connections: 1",
        "Connection ID: " + id,
        "Connection ID: " + id + " NoOfSessions: 1",
        "Total sessions across all connections: 1",
        "SessionInfo: URL=jdbc:h2:mem:monitor, user=SA, XA=false, type=30" }, lines);
    // Closing a session closes its database connection, so its info reports that connection as
    // unavailable.
    assertTrue(closedSession.getSessionInfo().startsWith(
        "XA=false, type=30, database connection unavailable: "));
  }
}
