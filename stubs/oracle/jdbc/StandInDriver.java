/*
 * Stand-in for the database driver, used by the library's tests and example in place of
 * the driver's jar: it accepts jdbc:oracle:<driver>:@<host>:<port>:<sid>, opens
 * jdbc:h2:tcp://<host>:<port>/mem:<sid> on an H2 TCP server and hands that connection
 * back as an OracleConnection. Like any connection the driver opens without XA, its XA
 * flag is false.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver
{
  private static final Pattern URL = Pattern.compile("jdbc:oracle:[^:]+:@([^:]+):(\\d+):(.+)");

  static
  {
    try
    {
      DriverManager.registerDriver(new StandInDriver());
    }
    catch (SQLException ex)
    {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    Matcher m = URL.matcher(url);
    if (!m.matches())
    {
      return null;
    }
    Connection h2 = DriverManager.getConnection(
        "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/mem:" + m.group(3), info);
    return (Connection )Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
        new Class<?>[] { OracleConnection.class }, (proxy, method, args) ->
        {
          if (method.getName().equals("getUsingXAFlag"))
          {
            return false;
          }
          try
          {
            return method.invoke(h2, args);
          }
          catch (InvocationTargetException ex)
          {
            throw ex.getCause();
          }
        });
  }

  public boolean acceptsURL(String url)
  {
    return URL.matcher(url).matches();
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
