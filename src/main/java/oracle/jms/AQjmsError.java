package oracle.jms;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.TransactionInProgressException;

/**
 * Class AQjmsError builds the library's errors from their numeric codes and throws
 * them. The message reads "JMS-code: text", and the code is the exception's error code.
 */
public class AQjmsError
{
  /**
   * The text of an error code, with arg put in where the text names something.
   */
  static String getMessage(int code, String arg)
  {
    String text = switch (code)
    {
      case 102 -> "Feature not supported";
      case 107 -> "Operation not allowed on %s";
      case 114 -> "Connection is closed";
      case 122 -> "Internal error: %s";
      case 135 -> "JNDI lookup of %s failed";
      case 136 -> "Object bound at %s is not of the expected type";
      case 239 -> "Cannot call %s in a distributed transaction";
      default -> "Error %s";
    };
    return "JMS-" + code + ": " + String.format(text, arg);
  }

  public static void throwEx(int code) throws JMSException
  {
    throwEx(code, (String )null);
  }

  public static void throwEx(int code, String arg) throws JMSException
  {
    throw new JMSException(getMessage(code, arg), String.valueOf(code));
  }

  /**
   * Throws the error with ex linked to it; ex also fills in the message.
   */
  public static void throwEx(int code, Exception ex) throws JMSException
  {
    JMSException jmsEx = new JMSException(getMessage(code, String.valueOf(ex)),
                                          String.valueOf(code));
    jmsEx.setLinkedException(ex);
    jmsEx.initCause(ex);
    throw jmsEx;
  }

  public static void throwIllegalStateEx(int code, String arg) throws JMSException
  {
    throw new IllegalStateException(getMessage(code, arg), String.valueOf(code));
  }

  public static void throwTranInProgressEx(int code, String arg) throws JMSException
  {
    throw new TransactionInProgressException(getMessage(code, arg), String.valueOf(code));
  }
}
