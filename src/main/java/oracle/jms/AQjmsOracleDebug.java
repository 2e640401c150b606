package oracle.jms;

/**
 * Class AQjmsOracleDebug writes the library's trace lines to standard output. A line is
 * printed when its level is at or below the level read from the system property
 * oracle.jms.traceLevel (0 by default, so level-0 lines always show).
 */
public class AQjmsOracleDebug
{
  /** System property holding the trace level. */
  public static final String TRACE_LEVEL_PROPERTY = "oracle.jms.traceLevel";

  /**
   * Prints "where: msg" when level is at or below the trace level.
   */
  public static void trace(int level, String where, String msg)
  {
    if (level <= Integer.getInteger(TRACE_LEVEL_PROPERTY, 0))
    {
      System.out.println(where + ": " + msg);
    }
  }

  /**
   * Prints the exception and its stack trace when level is at or below the trace level.
   */
  public static void traceEx(int level, String where, Throwable ex)
  {
    if (level <= Integer.getInteger(TRACE_LEVEL_PROPERTY, 0))
    {
      System.out.println(where + ": " + ex);
      ex.printStackTrace(System.out);
    }
  }
}
