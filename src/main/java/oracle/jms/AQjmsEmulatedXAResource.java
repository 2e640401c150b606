package oracle.jms;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Class AQjmsEmulatedXAResource is the XA resource of an XA session whose database
 * connection has no XA connection and no resource factory: the transaction is carried
 * out as a local one on the session's own database connection. Prepare cannot be real
 * and answers XA_OK; commit and rollback act on the connection.
 */
public class AQjmsEmulatedXAResource implements XAResource
{
  private final AQjmsXASession m_session;

  AQjmsEmulatedXAResource(AQjmsXASession session)
  {
    m_session = session;
  }

  public void start(Xid xid, int flags)
  {
  }

  public void end(Xid xid, int flags)
  {
  }

  public int prepare(Xid xid)
  {
    return XA_OK;
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    try
    {
      m_session.getDBConnection().commit();
    }
    catch (SQLException ex)
    {
      throw toXAException(ex);
    }
  }

  public void rollback(Xid xid) throws XAException
  {
    try
    {
      m_session.getDBConnection().rollback();
    }
    catch (SQLException ex)
    {
      throw toXAException(ex);
    }
  }

  private static XAException toXAException(SQLException ex)
  {
    AQjmsOracleDebug.traceEx(1, "AQjmsEmulatedXAResource", ex);
    XAException xe = new XAException(XAException.XAER_RMERR);
    xe.initCause(ex);
    return xe;
  }

  public void forget(Xid xid)
  {
  }

  /** A local transaction leaves nothing prepared to recover. */
  public Xid[] recover(int flag)
  {
    return new Xid[0];
  }

  public boolean isSameRM(XAResource other)
  {
    return other == this;
  }

  public int getTransactionTimeout()
  {
    return 0;
  }

  public boolean setTransactionTimeout(int seconds)
  {
    return false;
  }
}
