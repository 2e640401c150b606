package oracle.jms;

import java.sql.SQLException;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;

/**
 * Class AQjmsException is the JMSException raised for errors of the database or
 * of its XA resource; the original exception is linked to it.
 */
public class AQjmsException extends JMSException
{
  /**
   * Wraps an SQLException, keeping its message and vendor error code.
   */
  public AQjmsException(SQLException sqle)
  {
    super(sqle.getMessage(), String.valueOf(sqle.getErrorCode()));
    setLinkedException(sqle);
    initCause(sqle);
  }

  /**
   * Wraps an XAException, keeping its XA error code.
   */
  public AQjmsException(XAException xe)
  {
    super(String.valueOf(xe.getMessage()), String.valueOf(xe.errorCode));
    setLinkedException(xe);
    initCause(xe);
  }
}
