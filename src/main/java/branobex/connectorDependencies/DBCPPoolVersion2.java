/*
 * Hands out JDBC connections from Commons DBCP 2 pools kept in a static map, one pool per key that
 * getKey builds from user, password and URL. The first call for a key builds a connection factory,
 * wraps it in a PoolableConnectionFactory, creates a GenericObjectPool on it, and configures the
 * pool from poolOptions with fixed fallbacks before publishing it. Before each borrow the pool's
 * limits and counters are copied into instance fields. The error path logs those figures, destroys
 * the pool and unmaps it, so the next call rebuilds.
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

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

import branobex.tools.GeneralException;
import branobex.tools.Message;

@Traceable(level = Level.DEBUG)
public class DBCPPoolVersion2 extends AbstractDBCPPOOL {

	private static Log log = LogFactory.getLog(DBCPPoolVersion2.class);

	/**
	 * These hold the status snapshot taken just before each borrow, so the error path can log the
	 * state from before the failure. They are per instance and keep an earlier call's values, or
	 * 0, when the failure comes before the snapshot.
	 */
	private int maxIdle = 0;
	private int maxTotal = 0;
	private int minIdle = 0;
	private int numActive = 0;
	private int numWaiters = 0;
	private int numIdle = 0;

	/**
	 * Shared by all instances, so every instance of this class reuses the same pool for equal
	 * credentials and URL.
	 */
	private static Map<String, GenericObjectPool> _dataSourcePool = new ConcurrentHashMap<String, GenericObjectPool>();

	@Traceable(entry = true, exit = true, output = true)
	public Connection getPooledConnection(String url, String user, String password, Map<String, Object> poolOptions, Properties props)
			throws GeneralException {
		Connection connection = null;
		String key = null;
		GenericObjectPool connectionPool = null;
		PoolableConnectionFactory poolableConnectionFactory = null;
		try {

			key = getKey(user, password, url);
			connectionPool = _dataSourcePool.get(key);

			if (connectionPool == null) {
				ConnectionFactory connectionFactory = null;
				// Credentials are put into the caller's Properties object, and only when
				// Util.isEmpty reports them as non-empty.
				if (null != props) {
					if (!Util.isEmpty(user))
						props.put("user", user);
					if (!Util.isEmpty(password))
						props.put("password", password);
					connectionFactory = new DriverManagerConnectionFactory(url, props);
				} else {
					connectionFactory = new DriverManagerConnectionFactory(url, user, password);
				}

				boolean autoCommit = true;
				if(Util.getBoolean(poolOptions, "disableAutoCommit"))
					autoCommit = false;

				// The factory and the pool refer to each other. The pool is built on the factory,
				// then setPool hands the factory that pool so the connections it makes are tied to
				// it.
				poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory,
				        null);					
				// Connections default to writable, and auto-commit stays on unless
				// disableAutoCommit is set in poolOptions.
				poolableConnectionFactory.setDefaultReadOnly(false);
				poolableConnectionFactory.setDefaultAutoCommit(autoCommit);
				connectionPool = new GenericObjectPool(poolableConnectionFactory);
				poolableConnectionFactory.setPool(connectionPool);

			
				// An option that Util.getInt reports as 0 takes the fallback, so 0 cannot be
				// configured. maxActive maps to setMaxTotal; for example, maxActive 20 caps the
				// pool at 20 connections, while 0 gives 10, with at most 5 idle.
				if(Util.getInt(poolOptions, "maxWait") != 0) {
					connectionPool.setMaxWaitMillis(Util.getInt(poolOptions, "maxWait"));
				} else {
					connectionPool.setMaxWaitMillis(60000L);
				}
				
				
                if(Util.getInt(poolOptions, "maxActive") != 0) {
                    connectionPool.setMaxTotal(Util.getInt(poolOptions, "maxActive"));
				} else {
                    connectionPool.setMaxTotal(10);
                }
				
                if(Util.getInt(poolOptions, "maxIdle") != 0) {
                    connectionPool.setMaxIdle(Util.getInt(poolOptions, "maxIdle"));
				} else {
                    connectionPool.setMaxIdle(5);
                }
				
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
				

				
				// Another thread may have cached a pool for the key meanwhile: use that one
				GenericObjectPool cachedPool = _dataSourcePool.putIfAbsent(key, connectionPool);
				// Only the pool built in this call is closed; it lost the race and was never
				// shared.
				if (cachedPool != null) {
					connectionPool.close();
					connectionPool = cachedPool;
				}
			}
			if (null != connectionPool) {
				maxIdle = connectionPool.getMaxIdle();
				maxTotal = connectionPool.getMaxTotal();
				minIdle = connectionPool.getMinIdle();
				numActive = connectionPool.getNumActive();
				numIdle = connectionPool.getNumIdle();
				numWaiters = connectionPool.getNumWaiters();
				// The status string is concatenated only when trace logging is on.
				if (log.isTraceEnabled()) {
					log.trace("Current Connection Pool Status [ maxIdle=" + maxIdle + "| maxTotal=" + maxTotal
							+ "| minIdle=" + minIdle + "| numActive=" + numActive + "| numIdle=" + numIdle
							+ "| numWaiters=" + numWaiters + "].");
				}
			}
			// Each call makes a new PoolingDataSource wrapper over the shared pool; the wrapper
			// holds no connections of its own.
			connection = new PoolingDataSource(connectionPool).getConnection();
		} catch (SQLException e) {
			log.error("connectionPool Object is " + ((null == connectionPool) ? "null" : "not null"));
			log.error("Connection Pool Status before Exception [ maxIdle=" + maxIdle + "| maxTotal=" + maxTotal
					+ "| minIdle=" + minIdle + "| numActive=" + numActive + "| numIdle=" + numIdle + "| numWaiters="
					+ numWaiters + "].");
			// Any SQLException clears and closes the whole pool for this key, including one reused
			// from the map.
			if (null != connectionPool) {
				try {
					connectionPool.clear();
					connectionPool.close();
				} catch (Exception ex) {
					log.info("ConnectionPool is not closed");
				}
			}
			// The two-argument remove unmaps the key only while it still maps to this pool, so a
			// pool another thread has cached since is kept.
			_dataSourcePool.remove(key, connectionPool);
			throw new GeneralException(
					new Message("con_jdbc_connection_failure_error", new Object[] { url, e.toString() })
							.getLocalizedMessage(),
					e);

		}
		return connection;
	}

}
