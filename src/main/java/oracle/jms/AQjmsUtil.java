package oracle.jms;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Class AQjmsUtil holds helpers shared by the library's classes.
 */
public class AQjmsUtil
{
  /**
   * Looks name up in the initial JNDI context and checks that the object found is of
   * the given type. A failed lookup or an object of another type is a JMSException.
   */
  static Object lookupObject(String name, Class<?> type) throws JMSException
  {
    Object obj = null;
    try
    {
      obj = new InitialContext().lookup(name);
    }
    catch (NamingException ex)
    {
      AQjmsOracleDebug.traceEx(1, "AQjmsUtil.lookupObject", ex);
      AQjmsError.throwEx(135, name);
    }
    if (!type.isInstance(obj))
    {
      AQjmsError.throwEx(136, name);
    }
    return obj;
  }
}
