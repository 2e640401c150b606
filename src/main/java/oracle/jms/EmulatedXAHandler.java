/*
 * Tracks whether an AQjmsSession's database work is inside a global transaction. A container
 * transaction manager, looked up once and shared by every handler, is asked for the calling
 * thread's transaction; without one, the driver's XA flag on the connection answers instead. On
 * entering a container transaction, the handler registers itself once as that transaction's
 * synchronization. Its afterCompletion restarts the session's consumers and clears that
 * registration, so the next transaction registers again. inGlobalTrans returns the cached answer
 * unless a recheck is requested.
 */
package oracle.jms;

import java.sql.Connection;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import oracle.jdbc.OracleConnection;

// package protected to AQjmsSession
final class EmulatedXAHandler implements Synchronization
{

  private static final String JNDI_OC4J_TRANS_MANAGER =
                                      "java:comp/pm/TransactionManager";
  /**
   * Static, so one lookup serves all handlers in the class loader; null means no container manager
   * was found and the driver flag is used.
   */
  private static TransactionManager m_tm = null;

  /**
   * Set once a lookup path gives up, so later handlers skip the JNDI cost.
   */
  private static boolean tmLookupFailed = false;

  private final Connection dbConn;
  private final AQjmsSession aqSess;
  /**
   * True from registerSynchronization until afterCompletion; keeps the handler from registering
   * twice with the same transaction.
   */
  private boolean synchronizationRegistered;

  /**
   * Last answer cached by checkForGlobalTxn; inGlobalTrans(false) returns it unchanged.
   */
  boolean globalTxnFlag;

  EmulatedXAHandler(Connection conn,AQjmsSession sess)
  {
    AQjmsOracleDebug.trace(3,"EmulatedXAHandler.constructor", "enter");
    dbConn = conn;
    aqSess = sess;
    // Does real work only on the first call in the class loader; afterwards the guard returns at
    // once.
    lookupTransactionManager();
    if (m_tm != null)
    {
      AQjmsOracleDebug.trace(3,"EmulatedXAHandler.constructor",
                             "Found the transaction manager, we are running inside container.");
    }
    else
    {
      AQjmsOracleDebug.trace(3,"EmulatedXAHandler.constructor",
                             "Can not find the transaction manager, we are NOT running in container");
    }
    AQjmsOracleDebug.trace(3,"EmulatedXAHandler.constructor", "exit");
  }

  boolean inGlobalTrans(boolean reCheck)  throws JMSException 
  {
    AQjmsOracleDebug.trace(3,"EmulatedXAHandler.inGlobalTrans",
                           "entry, reCheck=" + reCheck);
    // With reCheck false, no manager or driver call is made, so the result can be stale after a
    // transaction boundary.
    if (reCheck) checkForGlobalTxn();
    AQjmsOracleDebug.trace(3,"EmulatedXAHandler.inGlobalTrans","exit");
    return globalTxnFlag;
  }

  void checkForGlobalTxn() throws JMSException
  {
    AQjmsOracleDebug.trace(3,"EmulatedXAHandler.checkForGlobalTxn","entry");
    if (m_tm != null)
    {
      // we are running in a container
      try
      {
        // getTransaction reports the transaction bound to the calling thread, so the answer
        // depends on which thread calls.
        Transaction currTrans = m_tm.getTransaction();
        if (currTrans == null)
        { // implies outside global transaction
          AQjmsOracleDebug.trace(3,"EmulatedXAHandler.checkForGlobalTxn",
                                 "container TM answers NOT IN global txn");
          globalTxnFlag = false;
        }
        else
        { // implies inside a global transaction
          AQjmsOracleDebug.trace(3,"EmulatedXAHandler.checkForGlobalTxn",
                                 "container TM answers IN global txn " +
                                   currTrans);
          globalTxnFlag = true;
          // Already registered with the current transaction, so a later check within it restarts
          // consumers instead of registering again.
          if (synchronizationRegistered)
          {
            AQjmsOracleDebug.trace(5,
                                   "EmulatedXAHandler.synchronizationRegistered=true",
                                   currTrans.toString());
            aqSess.restartConsumers();
          }
          else
          {
            // Another transaction started
            AQjmsOracleDebug.trace(5,
                                   "EmulatedXAHandler.checkForGlobalTxn",
                                   "Transaction change:  --> " + currTrans);
            // Makes afterCompletion run when this transaction ends, which resets
            // synchronizationRegistered.
            currTrans.registerSynchronization(this);
            synchronizationRegistered = true;
          }
        }
      } catch (Exception ex)
      {
        AQjmsOracleDebug.traceEx(3,"EmulatedXAHandler.checkForGlobalTxn", ex);
        // Any failure, including a transaction that no longer accepts synchronizations, surfaces
        // as JMS error 122 with the cause attached.
        AQjmsError.throwEx(122,ex);
      }
    }
    else
    {
      // Outside a container: ask the driver whether it is
      // using XA for this connection.
      boolean newFlag =
        ((OracleConnection) dbConn).getUsingXAFlag();
      // Outside a container, the flag simply follows the driver's per-connection XA flag on every
      // recheck.
      if (newFlag != globalTxnFlag)
      {
        // Transaction state has changed
        globalTxnFlag = newFlag;
      }
    }
  }

  void setRollbackOnlyIfInGlobalTxn()
  {
    try
    {
      // Without a container manager nothing is marked.
      if (m_tm != null)
      {
        Transaction t = m_tm.getTransaction();
        if (t != null)
          t.setRollbackOnly();
      }
    } catch (Throwable t)
    {
      // Every failure is only traced, so a caller already on an error path does not get a second
      // exception.
      AQjmsOracleDebug.traceEx(1,
                               "EmulatedXAHandler.setRollbackOnlyIfInGlobalTxn", t);
    }
    
  }

  /**
   * Looks up the container transaction manager, first through WebLogic and
   * then through JNDI; a failed lookup is not retried.
   */
  private static synchronized void lookupTransactionManager()
  {
    // Success and failure both end the lookup for good: success leaves m_tm set, and failure sets
    // tmLookupFailed.
    if (m_tm == null && tmLookupFailed == false)
    {
      AQjmsOracleDebug.trace(3,"EmulatedXAHandler.constructor",
                             "looking up the transaction manager object in container.");
      
      m_tm = WebLogicHelper.getTransactionManager();
      // The helper's manager wins; the JNDI name is tried only when it returns null.
      if(m_tm != null) return;

      {
        // try the OC4J JNDI name
        InitialContext ctx;
        try
        {
          ctx = new InitialContext();
        } catch (NamingException t)
        {
          AQjmsOracleDebug.traceEx(3,
                                   "EmulatedXAHandler.constructor cannot create initial context",
                                   t);
          tmLookupFailed = true;
          return;
        }
        try
        {
          // A missing name, or a bound object of another type, lands in the catch and leaves m_tm
          // null.
          m_tm = (TransactionManager) ctx.lookup(JNDI_OC4J_TRANS_MANAGER);
        } catch (Throwable t)
        {
          AQjmsOracleDebug.traceEx(3,
                                   "EmulatedXAHandler.constructor cannot find OC4J transaction manager",
                                   t);
        }
        finally 
        {
          try {
            // A close failure is only traced and does not undo a manager already found.
            ctx.close();
          } 
          catch (NamingException e) 
          { 
            AQjmsOracleDebug.traceEx(3, "InitialContext.close failed", e);
          }
        }
        tmLookupFailed = true;  // do not retry lookup
      }
    }
  }

  @Override
  public void beforeCompletion()
  {
  }

  /**
   * Runs for commit and rollback alike; the status argument is not read.
   */
  @Override
  public void afterCompletion(int ignored)
  {
    // notify session to continue its work
    aqSess.restartConsumers();
    // Cleared after the restart so a check inside a new transaction registers again.
    synchronizationRegistered = false;
  }
}
