/*
 * Picks a connection pool by probing the classpath at run time, trying the dbcp2/pool2 classes
 * first and falling back to dbcp/pool, then asks the chosen pool for a connection built from the
 * given URL, credentials, args and properties.
 */
package branobex.connectorDependencies;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;

/**
 * This class gives a pooled connection using whichever DBCP pool version is available at run time
 *
 */
public class JDBCUtilFactory {

	private static Log log;
	/**
	 * Overwritten on each call to getJDBCImpl with whichever pool version was chosen.
	 */
	AbstractDBCPPOOL connectionDBCPPOOL;

	static {
		log = LogFactory.getLog(JDBCUtilFactory.class);
	}
	
      
	public Connection getJDBCImpl(String url, String user, String pass, Map args, Properties props) throws Exception {

		Connection con = null;

		try {
			// Both classes must load before the version 2 pool is used; if either is missing, the
			// version 1 probe runs.
			Class.forName("org.apache.commons.dbcp2.ConnectionFactory");
			Class.forName("org.apache.commons.pool2.ObjectPool");
			connectionDBCPPOOL = new DBCPPoolVersion2();
			con = connectionDBCPPOOL.getPooledConnection(url, user, pass, args, props);
		} catch (ClassNotFoundException e) {
			try {
				Class.forName("org.apache.commons.dbcp.ConnectionFactory");
				Class.forName("org.apache.commons.pool.ObjectPool");
				connectionDBCPPOOL = new DBCPPoolVersion1();
				con = connectionDBCPPOOL.getPooledConnection(url, user, pass, args, props);
			} catch (ClassNotFoundException clnfe) {
				log.error("Dbcp and pool jars are absent at run time");
				// Reached only when the version 2 and version 1 probes both fail.
				throw new GeneralException(clnfe);
			}
		}
		return con;
	}
}
