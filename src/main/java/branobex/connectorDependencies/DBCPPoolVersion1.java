/*
 * Hands out JDBC connections from Commons DBCP 1 pools kept in a static map, one pool per key that
 * getKey builds from user, password and URL. The first call for a key builds a driver-manager
 * connection factory and configures a GenericObjectPool from poolOptions, using fixed fallbacks
 * where an option is unset. It then links the two through a PoolableConnectionFactory and
 * publishes the pool, and later calls reuse it. If borrowing throws SQLException, the pool is torn
 * down and unmapped, so the next call for that key builds a fresh one.
 */
package branobex.connectorDependencies;

import connector.common.Util;
import connector.common.logging.Level;
import connector.common.logging.Traceable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

import branobex.tools.GeneralException;
import branobex.tools.Message;

@Traceable(level = Level.DEBUG)
public class DBCPPoolVersion1 extends AbstractDBCPPOOL {

	private static Log log = LogFactory.getLog(DBCPPoolVersion1.class);

	/**
	 * Shared by all instances: calls with the same user, password and URL share one pool, while a
	 * changed password yields a second pool and leaves the old one in the map.
	 */
	private static Map<String, GenericObjectPool> _dataSourcePool = new ConcurrentHashMap<String, GenericObjectPool>();

	@Traceable(entry = true, exit = true, output = true)
	public Connection getPooledConnection(String url, String user, String password, Map<String, Object> poolOptions, Properties props)
			throws GeneralException {
		Connection connection = null;
		String key = null;
		GenericObjectPool connectionPool = null;

		try {
			key = getKey(user, password, url);
			connectionPool = _dataSourcePool.get(key);
			if (connectionPool == null) {

				ConnectionFactory connectionFactory = null;
				// The credentials are written into the caller's own Properties object, so they
				// remain in it after the call.
				if (null != props) {
					if (null != user)
						props.put("user", user);
					if (null != password)
						props.put("password", password);
					connectionFactory = new DriverManagerConnectionFactory(url, props);
				} else {
					connectionFactory = new DriverManagerConnectionFactory(url, user, password);
				}

				connectionPool = new GenericObjectPool();

				// An option that Util.getInt reports as 0 takes the fallback, so 0 itself cannot
				// be configured; for example, a maxWait of 0 gives a 60000 ms wait for a free
				// connection.
				if(Util.getInt(poolOptions, "maxWait") != 0) {
					connectionPool.setMaxWait(Util.getInt(poolOptions, "maxWait"));
				} else {
					connectionPool.setMaxWait(60000L);
				}
				
				
                if(Util.getInt(poolOptions, "maxActive") != 0) {
                    connectionPool.setMaxActive(Util.getInt(poolOptions, "maxActive"));
				} else {
				    connectionPool.setMaxActive(10);
                }
				
                if(Util.getInt(poolOptions, "maxIdle") != 0) {
                    connectionPool.setMaxIdle(Util.getInt(poolOptions, "maxIdle"));
				} else {
                    connectionPool.setMaxIdle(5);
                }
				
                // The fallbacks run eviction every 300000 ms (5 minutes) and evict connections
                // idle for at least 600000 ms (10 minutes).
                if(Util.getInt(poolOptions, "evictRuns") != 0) {
                    connectionPool.setTimeBetweenEvictionRunsMillis(Util.getInt(poolOptions, "evictRuns"));
				} else {
                    connectionPool.setTimeBetweenEvictionRunsMillis(300000L);
                }
				
                if(Util.getInt(poolOptions, "minEvictIdle") != 0) {
                    connectionPool.setMinEvictableIdleTimeMillis(Util.getInt(poolOptions, "minEvictIdle"));
				} else {
                    connectionPool.setMinEvictableIdleTimeMillis(600000L);
                }

				boolean autoCommit = true;
				if(Util.getBoolean(poolOptions, "disableAutoCommit"))
					autoCommit = false;
				
				// Registers itself as the pool's object factory
				new PoolableConnectionFactory(connectionFactory,
						connectionPool, null, null, false, autoCommit);

				// Another thread may have cached a pool for the key meanwhile: use that one
				GenericObjectPool cachedPool = _dataSourcePool.putIfAbsent(key, connectionPool);
				// The losing pool was built in this call and never shared, so closing it only
				// discards it; a close failure is just logged and the cached pool is used.
				if (cachedPool != null) {
					try {
						connectionPool.close();
					} catch (Exception ex) {
						log.info("ConnectionPool is not closed");
					}
					connectionPool = cachedPool;
				}
			}
			connection = new PoolingDataSource(connectionPool).getConnection();
		} catch (SQLException e) {
			// Any SQLException discards the whole pool for this key, including one reused from the
			// map, so the next call rebuilds it.
			if (null != connectionPool) {
				try {
					connectionPool.clear();
					connectionPool.close();
				} catch (Exception ex) {
					log.info("ConnectionPool is not closed");
				}
			}
			// The two-argument remove unmaps the key only while it still points at this pool, so a
			// pool another thread cached since is kept.
			_dataSourcePool.remove(key, connectionPool);
			throw new GeneralException(
					new Message("con_jdbc_connection_failure_error", new Object[] { url, e.toString() })
							.getLocalizedMessage(),
					e);

		}
		return connection;
	}
}
