package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Class AQjmsXAConnectionFactory<br>
 * Objects administered by administrators that can make create XA Connections with 
 * default creation parameters.
 * @param hostname Oracle Net (SQL*Net) hostname where Oracle database resides 
 * @param oracle_sid Oracle SID of the database 
 * @param portno Oracle Net listener port no 
 * @param jdbc_driver  Oracle Net driver type 
 * @param jdbc_conn_str JDBC connect string 
 * @param jdbc_info  JDBCconnectstring interpreter Properties objects (ex. host, sid etc) 
 * @param ds  JDBC data source object 
 * @param xaDS  XAdata source object
 * @param xaresFactory  XAResource factory
 * @see oracle.jms.AQjmsConnectionFactory
 */


public class AQjmsXAConnectionFactory extends AQjmsConnectionFactory implements XAConnectionFactory
{
    /**
     * Set only by the XADataSource constructors; used when jdbc_conn_str is null, ahead of
     * data_source.
     */
    private XADataSource m_xaDS = null; // XA data source

    /**
     * Passed only to connections built from data_source; other paths ignore it.
     */
    private AQjmsXAResourceFactory m_xaresFactory = null; // XAResource factory

    /**
      * Constructor. This calls super class AQjmsConnectionFactory to initialize the
      * Oracle Net primitives.
      *
     */
    AQjmsXAConnectionFactory(String  hostname, String  oracle_sid,
            int portno, String  driver) throws JMSException
    {
        super(hostname, oracle_sid, portno, driver);
    }


    /**
     * Constructor. This calls super class AQjmsConnectionFactory to initialize
     * the JDBC connect string.
     */
    AQjmsXAConnectionFactory(String  jdbc_connect_str, Properties  jdbc_props) 
                      throws JMSException
    {
        super(jdbc_connect_str, jdbc_props);
    }


    /**
     * Constructor. This calls super class AQjmsConnectionFactory to initialize
     * the JDBC data source.
     */
    AQjmsXAConnectionFactory(DataSource  dsobj, AQjmsXAResourceFactory  xaresFactory)
                 throws JMSException
    {
        super(dsobj);
        m_xaresFactory = xaresFactory;
    }


    /**
     * Constructor. This calls super class AQjmsConnectionFactory to initialize
     * the JDBC connect string.
     */
    AQjmsXAConnectionFactory(DataSource  dsobj, String  jdbc_connect_str,
                 Properties  jdbc_props) throws JMSException
    {
        super(dsobj, jdbc_connect_str, jdbc_props);
    }


    /**
     * Constructor. Call this to query JNDI for a data source to use to 
     * as a JDBC connection datasource.
     */
    AQjmsXAConnectionFactory(String  dsname, AQjmsXAResourceFactory  xaresFactory)
                 throws JMSException
    {
        super(dsname);
        m_xaresFactory = xaresFactory;
    }


    /**
     * Constructor. This is called when XAdata source is used to create
     * connection.
     */
    AQjmsXAConnectionFactory (XADataSource xaDS) throws JMSException
    {
        // Runs the implicit superclass constructor, so createXAConnection takes this path only
        // when jdbc_conn_str is null.
        m_xaDS = xaDS;
    }


    /**
     * Constructor. Call this to query JNDI for a data source to use to use as
     * a XA connection datasource.
     */
    AQjmsXAConnectionFactory(String  xaDSName) throws JMSException
    {
        // The JNDI lookup happens once here, not for each connection created.
        m_xaDS = (XADataSource )
                             (AQjmsUtil.lookupObject( xaDSName, XADataSource.class) );
        AQjmsOracleDebug.trace(5,"AQjmsXAConnectionFactory - constructor",
                               "XA data source name: " + xaDSName);
    }


    // Implements XAConnectionFactory interface -----------------

    /** Empty constructor.
    */
    public AQjmsXAConnectionFactory() {
    }
    
    /**
     * Creates an XAConnection
     */
    public XAConnection createXAConnection() throws JMSException
    {
        AQjmsOracleDebug.trace(5, "AQjmXAConnectionFactory.createXAConnection",
                                    "enter");
        XAConnection  conn = null;
        // Inside a WebLogic server only data_source may be used; any other configuration fails
        // with an unchecked UnsupportedOperationException instead of a JMSException.
        if (WebLogicHelper.runningInWLServer()) {
          if (data_source == null) {
            throw new UnsupportedOperationException(
                "WebLogic server side components must use AQ JMS datasource configuration");
          }
          // this code assumes that the JMS datasource already has all required 
          // connection details (url/user/pwd)
          conn = new AQjmsXAConnection(data_source, m_xaresFactory, null, null, 30);
        } else if ( jdbc_conn_str != null)
        {
            // Branch order sets precedence: JDBC URL, then XA data source, then data source, then
            // host, SID and port.
            conn = new AQjmsXAConnection(jdbc_conn_str, jdbc_info, 30);
        }
        else if ( m_xaDS != null)
        {
            // No user or password is passed on this path.
            conn = new AQjmsXAConnection(m_xaDS, null, null, 30);
        }
        else if ( data_source != null)
        {
            conn = new AQjmsXAConnection(data_source, m_xaresFactory, null, null, 30);
        }
        else
        {
            conn = new AQjmsXAConnection(hostname, oracle_sid, portno, null, null, 
                                        jdbc_driver, 30);
        }

        ((AQjmsXAConnection )conn).setCompliant(compliant);
        AQjmsOracleDebug.trace(5, "AQjmXAConnectionFactory.createXAConnection",
                                 "XAConnection created successfully");
        
        // The constructor has already registered conn; the monitor keeps a single entry, so this
        // call adds nothing.
        AQjmsSessionMonitor.getInstance().registerConnection((AQjmsConnection)conn);

        return conn;
    }


    /**
     * Creates an XAConnection with the specified user
     * name and password
     */
    public XAConnection createXAConnection(String  userName, String  password)
                        throws JMSException
    {
        AQjmsOracleDebug.trace(5, "AQjmsXAConnectionFactory.createXAConnection",
                                    "with user/pwd");

        XAConnection  conn=null;
        if (WebLogicHelper.runningInWLServer()) {
          if (data_source == null) {
            throw new UnsupportedOperationException(
                "WebLogic server side components must use AQ JMS datasource configuration");
          }
          // The caller's user and password go to the data source as given, including nulls.
          conn = new AQjmsXAConnection(data_source, m_xaresFactory, userName, password, 30);
        } else {

          Properties new_info = null;

          if ( jdbc_conn_str != null)
          {
              // With jdbc_info present, credentials are added to a copy so one caller never alters
              // the factory's shared properties.
              if (jdbc_info != null)
              {
                // We need to replace user,password in the URL. So must have jdbc_info
  
                if ((userName == null) && (password == null))
                {
                  // Neither credential given: the factory's own properties are used unchanged.
                  new_info = jdbc_info;
                }
                else
                {
                  // User or password is given. Clone an object to
                  // be modified; a null one keeps the factory's value
                  new_info = (Properties )jdbc_info.clone();
                  if (userName != null)
                    new_info.put("user", userName);
                  if (password != null)
                    new_info.put("password", password);
                }
  
                // Credentials travel in new_info, not in the URL.
                conn = new AQjmsXAConnection (jdbc_conn_str, new_info, 30);
              }
              else
  
                // for jdbc_conn_str, we can use it directly if password is in the
                // url. Most likely we need to replace user,password in the URL. So
                // using jdbc_info is recommended.
                conn = new AQjmsXAConnection(jdbc_conn_str, userName, 
                                             password, 30);
          }
          else if ( m_xaDS != null)
          {
              conn = new AQjmsXAConnection(m_xaDS, userName, password, 30);
          }
          else if ( data_source != null)
          {
              conn = new AQjmsXAConnection(data_source, m_xaresFactory, userName, 
                                           password, 30);
          }
          else
          {
              conn = new AQjmsXAConnection(hostname, oracle_sid, portno, 
                              userName, password, jdbc_driver, 30);
          }
        }
        ((AQjmsXAConnection )conn).setCompliant(compliant);
        AQjmsOracleDebug.trace(5, "AQjmsXAConnectionFactory.createXAConnection w/username/password",
                                    "XAConnection created successfully");
        
        // Second registration after the constructor's; has no effect on the monitor's single
        // entry.
        AQjmsSessionMonitor.getInstance().registerConnection((AQjmsConnection)conn);

        return  conn;
    }

    /**
     * This method is not supported; it reports the error and returns null.
     */
    
    public XAJMSContext createXAContext() {
      // throwEx only builds and reports the error; it is caught here, so callers get null rather
      // than an exception.
      try {
        AQjmsError.throwEx(102);
      } catch (JMSException e) {
        e.printStackTrace();
      }
      return null;    
  }

    /**
     * This method is not supported; it reports the error and returns null.
     */
    public XAJMSContext createXAContext(String userName, String password) {
      try {
        AQjmsError.throwEx(102);
      } catch (JMSException e) {
        e.printStackTrace();
      }
      return null;    
    }
}
