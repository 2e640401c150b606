package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Class AQjmsXASession is the implementation of JMS XASession, XAQueueSession,
 * XATopicSession API interfaces.
 */
public class AQjmsXASession 
    extends AQjmsSession
    implements XASession, XAQueueSession, XATopicSession
{
    /**
     * Chosen once in the constructor and returned unchanged by getXAResource.
     */
    private XAResource m_jmsXAResource; 

    AQjmsXASession(AQjmsXAConnection jms_conn, int type,
        AQjmsGeneralDBConnection genConn, 
        AQjmsXAResourceFactory xaresFactory) throws JMSException
    {
        // Always transacted; the outcome is decided through the XA resource, not by commit or
        // rollback on this session.
        super(jms_conn, Session.SESSION_TRANSACTED, true, type, genConn);
        // Precedence: the driver's XAResource when an XA connection exists, else the given
        // factory, else WebLogic's ignoring resource, else an emulated one.
        XAConnection xaConn = genConn.getXAConnection();
        try
        {
          // if WLS deployment or no factory then set resource to ignore the request
          if (xaConn == null)
          {
            if (xaresFactory == null) 
            {
              m_jmsXAResource = WebLogicHelper.createIgnoredXAResource();
              if (m_jmsXAResource == null)
              {
                // if not deployed in WLS
                m_jmsXAResource = new AQjmsEmulatedXAResource(this);
              }
            } 
            else 
            {
              m_jmsXAResource = xaresFactory.createXAResource(this);
            }
          } 
          else 
          {
            // getXAResource may throw SQLException and the wrapper XAException; both leave the
            // constructor as AQjmsException.
            m_jmsXAResource = new AQjmsXAResource(this, xaConn.getXAResource());
          }
        } 
        catch (SQLException sqle) 
        {
            throw new AQjmsException(sqle);
        } 
        catch (XAException xe)
        {
          throw new AQjmsException(xe);
        }
        
        // Registered only after the XA resource is set, so a session whose setup threw is never
        // counted.
        AQjmsSessionMonitor.getInstance().registerSession(jms_conn, this);
    }

    // Override AQjmsSession method
    protected synchronized void preClose() throws JMSException
    {
    }

    // Implements XASession interface ----------------------------
    
    /**
     * Gets the Session associated with this XASession.
     */
    public Session getSession() throws JMSException
    {
        return this;
    }
    
    // Implements XAQueueSession interface -----------------------
    
    /**
     * Gets the QueueSession associated with this XASession.
     */
    public QueueSession getQueueSession() throws JMSException 
    {
        // Only a queue session (10) qualifies; the generic type 30 is refused as well.
        if (sess_type != 10)
        {
          AQjmsError.throwEx(107, 
                    ((sess_type == 20) ? "XATopicSession": "XASession"));
        }          
        return this;
    }
    
    
    // Implements XATopicSession interface -----------------------
    
    /**
     * Gets the TopicSession associated with this XATopicSession.
     */    
    public TopicSession getTopicSession() throws JMSException 
    {
        if (sess_type != 20)
        {
          AQjmsError.throwEx(107, 
                            (sess_type == 10 ? "XAQueueSession": "XASession"));
        }
        return this;
    }

    // Cannot make commit and rollback method call on an XA session 
    public synchronized void commit() throws JMSException
    {
        // Always throws; nothing is committed or rolled back locally on an XA session.
        AQjmsError.throwTranInProgressEx(239,
                "commit");
    }
    
    public synchronized void rollback() throws JMSException
    {
        AQjmsError.throwTranInProgressEx(239,
                "rollback");
    }

    /**
     * Gets an XAResource for this XASession
     */
    public XAResource getXAResource() 
    {
        return m_jmsXAResource;
    }    
}
