package oracle.jms;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Interface AQjmsXAResourceFactory is handed in by the caller of a DataSource-based
 * AQjmsXAConnectionFactory whose data source gives no XA connection; it makes the XA
 * resource of each XA session, usually over the session's getDBConnection().
 */
public interface AQjmsXAResourceFactory
{
  XAResource createXAResource(AQjmsXASession session) throws SQLException, XAException;
}
