package oracle.jms;

import java.sql.Connection;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Class AQjmsXAConnection is the implementation of the JMS XAConnection,
 * XAQueueConnection and XATopicConnection API interfaces. It provides
 * XASession creation methods.
 */

public class AQjmsXAConnection extends AQjmsConnection implements XAConnection,
    XAQueueConnection, XATopicConnection
{
  private XADataSource m_xaDS;
  /**
   * Set only by the DataSource constructor and passed to every XA session; null on all other
   * paths.
   */
  private AQjmsXAResourceFactory m_xaresFactory;

 /**
  * Constructor called by AQjmsXAConnectionFactory. Takes the Oracle Net
  * hostname, the SID of the Oracle database, the listener port number and the
  * Oracle Net driver type.
  */
  AQjmsXAConnection(String hostname, String oracle_sid, int portno,
      String username, String password, String jdbc_driver, int type)
          throws JMSException
  {
    // Try to instantiate the connection
    connMgr = new AQjmsDBConnMgr(hostname, oracle_sid, portno,
                                 username, password, jdbc_driver, true);
    initialize (type);
    
    // Registration comes after initialize, so a constructor that throws leaves nothing in the
    // monitor.
    AQjmsSessionMonitor.getInstance().registerConnection(this);
  }


  /**
   * Constructor called by AQjmsXAConnectionFactory. Takes a complete JDBC URL
   * or parts of it. The JDBC URL is specified using a java.util.Properties
   * object.
   */
  AQjmsXAConnection (String url, Properties info, int type)
               throws JMSException
  {
    connMgr = new AQjmsDBConnMgr(url, info, true);
    initialize (type);
    
    AQjmsSessionMonitor.getInstance().registerConnection(this);
  }


  /**
   * Constructor Takes a complete JDBC URL or parts of it, user name, and
   * password info required to connect to the database.
   */
  AQjmsXAConnection (String url, String username,
        String password, int type) throws JMSException
  {
    connMgr = new AQjmsDBConnMgr(url, username, password, true);
    initialize (type);
    
    AQjmsSessionMonitor.getInstance().registerConnection(this);
  }


  /**
   * Constructor. This is called by AQjmsXAConnectionFactory if it was
   * initialized using a JDBC data source object.
   */
  AQjmsXAConnection(DataSource ds, AQjmsXAResourceFactory xaresFactory,
        String user, String password, int type)
      throws JMSException
  {
    connMgr = new AQjmsDBConnMgr(ds, user, password);
    m_xaresFactory = xaresFactory;
    initialize(type);
    
    AQjmsSessionMonitor.getInstance().registerConnection(this);
  }


  /**
   * Constructor. This is called by AQjmsXAConnectionFactory if it was
   * initialized using an XAdata source object.
   */
  AQjmsXAConnection (XADataSource xaDS, String user, String password, int type)
                throws JMSException
  {
    connMgr = new AQjmsDBConnMgr(xaDS, user, password);
    initialize(type);
    
    AQjmsSessionMonitor.getInstance().registerConnection(this);
  }


  // Implements XAConnection interface -----------------------

  /**
   * Creates an XASession instance
   */
  public synchronized XASession createXASession() throws JMSException
  {
    // Synchronized so concurrent callers cannot both find connection_id null and set it twice.
    XASession xaSess = null;
	AQjmsGeneralDBConnection genConn = null;
    AQjmsOracleDebug.trace(5, "AQjmsXAConnection:createXASession", "enter");

    // A closed connection is rejected before any database connection is taken from connMgr.
    if (isClosed())
    {
      AQjmsError.throwIllegalStateEx(114, null);
    }

    // genConn belongs to this method until the session constructor succeeds; after that the
    // session owns it.
    genConn = connMgr.getConnection(false);
    try
    {
	    try
	    {
	      // Instantiate XASession
	      Connection dbConn = genConn.getDBConnection();
	      
	      // The connection ID is taken once, from the first database connection any session uses.
	      if (connection_id == null)
	      	setConnectionID(dbConn);
	
	      // Type 30 is the generic XA session and is allowed whatever the connection type.
	      xaSess = new AQjmsXASession(this, 30, genConn, m_xaresFactory);
	    }
	    catch (JMSException ex)
	    {
	      AQjmsOracleDebug.traceEx(1, "AQjmsXAConnection.createXASession", ex);
	      throw ex;
	    }
    }
    finally
    {
    	try
    	{
    		// xaSess is still null if getDBConnection, setConnectionID or the constructor threw;
    		// only then is genConn closed. Close errors are dropped so the original exception
    		// propagates.
    		if (null == xaSess && genConn != null)
    			genConn.close();
    	}
    	catch(Exception ex){ 
    		// ignore the exception while returning the connection to the pool
    	}
    }
    

    AQjmsOracleDebug.trace(5, "AQjmsXAConnection:createXASession", "exit");
    return xaSess;
  }


  // Implements XAQueueConnection interface ------------------

 /**
  * Creates an XAQueueSession instance
  */
  public synchronized XAQueueSession createXAQueueSession() 
       throws JMSException
  {
    XAQueueSession xaQueueSess = null;
    AQjmsGeneralDBConnection genConn = null;

    AQjmsOracleDebug.trace(5, "AQjmsXAConnection:createXAQueueSession", "enter");

    if (isClosed())
    {
      AQjmsError.throwIllegalStateEx(114, null);
    }

    // A queue session needs a queue connection (10); the error names the actual kind,
    // XATopicConnection for 20 and XAConnection otherwise.
    if (conn_type != 10)
    {
      AQjmsError.throwEx(107, ((conn_type == 20) ?
			      "XATopicConnection":"XAConnection"));
    }

    genConn = connMgr.getConnection(false); 
    try
    {
  	    try
  	    {
  	      // Instantiate XAQueueSession
  	      Connection dbConn = genConn.getDBConnection();
  	      if (connection_id == null)
  	      	setConnectionID(dbConn);
  	
  	      // On failure the finally block below closes genConn, as in createXASession.
  	      xaQueueSess = new AQjmsXASession (this, 10, genConn, m_xaresFactory);
  	    }
  	    catch (JMSException ex)
  	    {
  	      AQjmsOracleDebug.traceEx(1, "AQjmsXAConnection.createXAQueueSession", ex);
  	      throw ex;
  	    }
    }
    finally
    {
    	try
    	{
    		if (null == xaQueueSess && genConn != null)
    			genConn.close();
    	}
    	catch(Exception ex){ 
    		// ignore the exception while returning the connection to the pool
    	}
    }

    AQjmsOracleDebug.trace(5, "AQjmsXAConnection:createXAQueueSession", "exit");
    return xaQueueSess;
  }


  // Implements XATopicConnection interface ------------------

 /**
  * Creates an XATopicSession instance
  */
  public synchronized XATopicSession createXATopicSession() 
       throws JMSException
  {
    XATopicSession xaTopicSess = null;
    AQjmsGeneralDBConnection genConn = null;

    AQjmsOracleDebug.trace(5, "AQjmsXAConnection:createXATopicSession", "enter");

    if (isClosed())
    {
      AQjmsError.throwIllegalStateEx(114, null);
    }

    // A topic session needs a topic connection (20); the error names XAQueueConnection for 10 and
    // XAConnection otherwise.
    if (conn_type != 20)
    {
      AQjmsError.throwEx(107, ((conn_type == 10) ?
			      "XAQueueConnection":"XAConnection"));
    }

    genConn = connMgr.getConnection(false);    
    try
    {
    	try
    	{
      
	      // Instantiate XATopicSession
	      Connection dbConn = genConn.getDBConnection();
	      if (connection_id == null)
	      	setConnectionID(dbConn);
	
	      xaTopicSess = new AQjmsXASession (this, 20, genConn, m_xaresFactory);
    	}
	    catch (JMSException ex)
	    {
	      AQjmsOracleDebug.traceEx(1, "AQjmsXAConnection.createXATopicSession", ex);
	      throw ex;
	    }
    }
    finally
    {
    	try
    	{
    		if (null == xaTopicSess && genConn != null)
    			genConn.close();
    	}
    	catch(Exception ex){ 
    		// ignore the exception while returning the connection to the pool
    	}
    }    

    AQjmsOracleDebug.trace(5, "AQjmsXAConnection:createXATopicSession", "exit");
    return xaTopicSess;
  }
}
