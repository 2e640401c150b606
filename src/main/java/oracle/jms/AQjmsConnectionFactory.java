package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.sql.DataSource;

/**
 * Class AQjmsConnectionFactory<br>
 * Holds the settings from which connections reach the database: Oracle Net host, SID,
 * port and driver type; or a JDBC connect string with its Properties; or a JDBC data
 * source, given as an object or looked up in JNDI.
 * @see oracle.jms.AQjmsXAConnectionFactory
 */
public class AQjmsConnectionFactory
{
  String hostname;
  String oracle_sid;
  int portno;
  String jdbc_driver;
  String jdbc_conn_str;
  Properties jdbc_info;
  DataSource data_source;
  boolean compliant;

  /** Empty constructor. */
  public AQjmsConnectionFactory()
  {
  }

  AQjmsConnectionFactory(String hostname, String oracle_sid, int portno, String driver)
      throws JMSException
  {
    this.hostname = hostname;
    this.oracle_sid = oracle_sid;
    this.portno = portno;
    this.jdbc_driver = driver;
  }

  AQjmsConnectionFactory(String jdbc_connect_str, Properties jdbc_props) throws JMSException
  {
    jdbc_conn_str = jdbc_connect_str;
    jdbc_info = jdbc_props;
  }

  AQjmsConnectionFactory(DataSource dsobj) throws JMSException
  {
    data_source = dsobj;
  }

  AQjmsConnectionFactory(DataSource dsobj, String jdbc_connect_str, Properties jdbc_props)
      throws JMSException
  {
    data_source = dsobj;
    jdbc_conn_str = jdbc_connect_str;
    jdbc_info = jdbc_props;
  }

  /**
   * Looks the data source up in JNDI once, here.
   */
  AQjmsConnectionFactory(String dsname) throws JMSException
  {
    data_source = (DataSource )AQjmsUtil.lookupObject(dsname, DataSource.class);
  }
}
