package oracle.jms;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Class AQjmsXAResource is the XA resource of an XA session whose database connection
 * came from an XA connection: every call goes to the driver's XAResource.
 */
public class AQjmsXAResource implements XAResource
{
  private final XAResource m_dbXAResource;

  AQjmsXAResource(AQjmsXASession session, XAResource dbXAResource) throws XAException
  {
    m_dbXAResource = dbXAResource;
  }

  public void start(Xid xid, int flags) throws XAException
  {
    m_dbXAResource.start(xid, flags);
  }

  public void end(Xid xid, int flags) throws XAException
  {
    m_dbXAResource.end(xid, flags);
  }

  public int prepare(Xid xid) throws XAException
  {
    return m_dbXAResource.prepare(xid);
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    m_dbXAResource.commit(xid, onePhase);
  }

  public void rollback(Xid xid) throws XAException
  {
    m_dbXAResource.rollback(xid);
  }

  public void forget(Xid xid) throws XAException
  {
    m_dbXAResource.forget(xid);
  }

  public Xid[] recover(int flag) throws XAException
  {
    return m_dbXAResource.recover(flag);
  }

  /**
   * Compares the driver's resources, so two sessions on one database are one RM.
   */
  public boolean isSameRM(XAResource other) throws XAException
  {
    return m_dbXAResource.isSameRM((other instanceof AQjmsXAResource)
        ? ((AQjmsXAResource )other).m_dbXAResource : other);
  }

  public int getTransactionTimeout() throws XAException
  {
    return m_dbXAResource.getTransactionTimeout();
  }

  public boolean setTransactionTimeout(int seconds) throws XAException
  {
    return m_dbXAResource.setTransactionTimeout(seconds);
  }
}
