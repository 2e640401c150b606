package oracle.jms;

import javax.naming.InitialContext;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Class WebLogicHelper tells whether the library runs inside a WebLogic server and
 * gives what it needs there. Outside WebLogic its lookups answer null.
 */
public class WebLogicHelper
{
  /** JNDI name under which WebLogic binds its transaction manager. */
  private static final String JNDI_WLS_TRANS_MANAGER = "javax.transaction.TransactionManager";

  /**
   * A WebLogic server sets the system property weblogic.Name.
   */
  public static boolean runningInWLServer()
  {
    return System.getProperty("weblogic.Name") != null;
  }

  /**
   * The server's transaction manager, or null outside WebLogic or when the lookup fails.
   */
  static TransactionManager getTransactionManager()
  {
    if (!runningInWLServer())
    {
      return null;
    }
    try
    {
      return (TransactionManager )new InitialContext().lookup(JNDI_WLS_TRANS_MANAGER);
    }
    catch (Exception ex)
    {
      AQjmsOracleDebug.traceEx(3, "WebLogicHelper.getTransactionManager", ex);
      return null;
    }
  }

  /**
   * Inside WebLogic the server drives the data source's transaction itself, so the
   * session's XA resource ignores every request; null outside WebLogic.
   */
  static XAResource createIgnoredXAResource()
  {
    if (!runningInWLServer())
    {
      return null;
    }
    return new XAResource()
    {
      public void start(Xid xid, int flags) { }
      public void end(Xid xid, int flags) { }
      public int prepare(Xid xid) { return XA_OK; }
      public void commit(Xid xid, boolean onePhase) { }
      public void rollback(Xid xid) { }
      public void forget(Xid xid) { }
      public Xid[] recover(int flag) { return new Xid[0]; }
      public boolean isSameRM(XAResource other) { return other == this; }
      public int getTransactionTimeout() { return 0; }
      public boolean setTransactionTimeout(int seconds) { return false; }
    };
  }
}
