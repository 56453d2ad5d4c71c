/*
 * Checks pooled connections from both DBCP pool classes, first directly and then through the
 * connector. Each URL string is its own pool key, and options such as maxActive and
 * disableAutoCommit are applied to the connections lent. When a pool fails to lend, it raises a
 * GeneralException that names the URL. Closing the failed pool also removes the connection it had
 * lent.
 */
package branobex.connector;

import static branobex.connector.Sample.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import branobex.connectorDependencies.AbstractDBCPPOOL;
import branobex.connectorDependencies.DBCPPoolVersion1;
import branobex.connectorDependencies.DBCPPoolVersion2;
import branobex.tools.GeneralException;

/** Pooled connections: both DBCP versions, one pool per key, the options, the failure message and the closing of a failed pool. */
class PoolTest {

	@Test
	void bothPoolVersionsKeepOnePoolPerKeyWithTheOptionsApplied() throws Exception {
		Map<String, Object> options = new HashMap<String, Object>(Map.of("maxActive", "1", "maxWait", 200, "disableAutoCommit", "true"));
		for (AbstractDBCPPOOL pool : List.of(new DBCPPoolVersion2(), new DBCPPoolVersion1())) {
			// Each pool class gets its own in-memory H2 database, named after the class.
			// DB_CLOSE_DELAY=-1 keeps that database alive after its last connection closes.
			String url = "jdbc:h2:mem:" + pool.getClass().getSimpleName() + ";DB_CLOSE_DELAY=-1";
			Connection connection = pool.getPooledConnection(url, "sa", "", options, null);
			assertFalse(connection.getAutoCommit());
			// The extra URL parameter makes a different key and therefore a second pool. Its
			// connection is closed at once.
			pool.getPooledConnection(url + ";TRACE_LEVEL_FILE=0", "sa", "", options, null).close();
			// With maxActive 1 and the first connection still held, a second request on the same
			// key waits up to maxWait and then fails.
			GeneralException e = assertThrows(GeneralException.class, () -> pool.getPooledConnection(url, "sa", "", options, null));
			assertTrue(e.getMessage().startsWith("Failed to connect to the database at " + url + ": "), e.getMessage());
			connection.close();
			// The failed pool was closed, so the connection it lent is gone with it: two sessions, this one and the second pool's
			try (Connection again = pool.getPooledConnection(url, "sa", "", options, null)) {
				assertEquals(List.of("2"), Sample.query(again, "select count(*) from information_schema.sessions"));
			}
		}
	}

	@Test
	void connectorHandsPoolOptionsAndSecretPropertiesToThePool() throws Exception {
		// The bare "password" removes the password setting. The database password instead arrives
		// through additionalConnProperties, whose $dbSecret$ placeholder is set to sa, and the
		// "pool." prefix marks disableAutoCommit as a pool option.
		JDBCConnector connector = connector("password", "additionalConnProperties=password=$dbSecret$", "$dbSecret$=sa",
				"pool.disableAutoCommit=true");
		// The connection opens without a password setting, so the substituted property reached the
		// driver.
		try (Connection connection = connector.getConnection(connector.getSchema("account"), null)) {
			assertFalse(connection.getAutoCommit());
		}
		ConnectorException e = assertThrows(ConnectorException.class,
				() -> connector("password=wrong").getConnection(connector.getSchema("account"), null));
		// The whole message is pinned, including H2's own error text and code.
		assertEquals("branobex.tools.GeneralException: Failed to connect to the database at " + Sample.URL
				+ ": org.h2.jdbc.JdbcSQLInvalidAuthorizationSpecException: Wrong user name or password [28000-224]", e.getMessage());
	}
}
