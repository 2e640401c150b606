/*
 * Stand-in for the database driver's connection type, used by the library's tests and
 * example in place of the driver's jar. It holds the one member the library calls.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
  /** Whether the driver is using XA on this connection. */
  boolean getUsingXAFlag();
}
