package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Class AQjmsDBConnMgr opens the database connections of a JMS connection: through a
 * JDBC URL, a DataSource or an XADataSource. Its constructor opens the first one, so
 * wrong connect details fail at once; that one goes to the first session.
 */
class AQjmsDBConnMgr
{
  private String m_url;
  private Properties m_info;
  private String m_user;
  private String m_password;
  private DataSource m_ds;
  private XADataSource m_xaDS;

  /** Opened by the constructor; handed to the first session, closed by close() if unused. */
  private AQjmsGeneralDBConnection m_firstConn;

  /**
   * Connects to jdbc:oracle:driver:@host:port:sid. xa tells that the connection serves
   * XA sessions; a JDBC URL opens the same connections either way.
   */
  AQjmsDBConnMgr(String hostname, String oracle_sid, int portno, String user,
                 String password, String jdbc_driver, boolean xa) throws JMSException
  {
    this("jdbc:oracle:" + jdbc_driver + ":@" + hostname + ":" + portno + ":" + oracle_sid,
         user, password, xa);
  }

  AQjmsDBConnMgr(String url, String user, String password, boolean xa) throws JMSException
  {
    m_url = url;
    m_user = user;
    m_password = password;
    m_firstConn = open();
  }

  /**
   * Connects to url with info, or with no properties when info is null.
   */
  AQjmsDBConnMgr(String url, Properties info, boolean xa) throws JMSException
  {
    m_url = url;
    m_info = info;
    m_firstConn = open();
  }

  /**
   * Without user and password the data source's own settings are used.
   */
  AQjmsDBConnMgr(DataSource ds, String user, String password) throws JMSException
  {
    m_ds = ds;
    m_user = user;
    m_password = password;
    m_firstConn = open();
  }

  AQjmsDBConnMgr(XADataSource xaDS, String user, String password) throws JMSException
  {
    m_xaDS = xaDS;
    m_user = user;
    m_password = password;
    m_firstConn = open();
  }

  private AQjmsGeneralDBConnection open() throws JMSException
  {
    boolean ownSettings = (m_user == null && m_password == null);
    try
    {
      if (m_xaDS != null)
      {
        XAConnection xaConn = ownSettings ? m_xaDS.getXAConnection()
                                          : m_xaDS.getXAConnection(m_user, m_password);
        return new AQjmsGeneralDBConnection(xaConn.getConnection(), xaConn);
      }
      Connection dbConn;
      if (m_ds != null)
      {
        dbConn = ownSettings ? m_ds.getConnection() : m_ds.getConnection(m_user, m_password);
      }
      else if (m_info != null)
      {
        dbConn = DriverManager.getConnection(m_url, m_info);
      }
      else
      {
        dbConn = DriverManager.getConnection(m_url, m_user, m_password);
      }
      return new AQjmsGeneralDBConnection(dbConn, null);
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  /**
   * A database connection for a session, with auto-commit set as asked.
   */
  synchronized AQjmsGeneralDBConnection getConnection(boolean autoCommit) throws JMSException
  {
    AQjmsGeneralDBConnection genConn = (m_firstConn != null) ? m_firstConn : open();
    m_firstConn = null;
    try
    {
      genConn.getDBConnection().setAutoCommit(autoCommit);
    }
    catch (SQLException ex)
    {
      genConn.close();
      throw new AQjmsException(ex);
    }
    return genConn;
  }

  /**
   * Closes the first connection if no session took it; sessions close their own.
   */
  synchronized void close() throws JMSException
  {
    if (m_firstConn != null)
    {
      m_firstConn.close();
      m_firstConn = null;
    }
  }
}
