package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.sql.XAConnection;

/**
 * Class AQjmsGeneralDBConnection holds the database connection a session works on and,
 * when that connection came from an XA data source, the XA connection it belongs to.
 */
class AQjmsGeneralDBConnection
{
  private final Connection m_dbConn;

  /** Null when the database connection was not opened through XA. */
  private final XAConnection m_xaConn;

  AQjmsGeneralDBConnection(Connection dbConn, XAConnection xaConn)
  {
    m_dbConn = dbConn;
    m_xaConn = xaConn;
  }

  Connection getDBConnection()
  {
    return m_dbConn;
  }

  XAConnection getXAConnection()
  {
    return m_xaConn;
  }

  /**
   * Gives the connection back: closes the XA connection when there is one, else the
   * database connection (a pooled one returns to its pool).
   */
  void close() throws JMSException
  {
    try
    {
      if (m_xaConn != null)
      {
        m_xaConn.close();
      }
      else
      {
        m_dbConn.close();
      }
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }
}
