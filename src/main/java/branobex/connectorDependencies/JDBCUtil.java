package branobex.connectorDependencies;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;

/**
 * Pooled JDBC connections: loads the driver and hands the connection map
 * (url, user, password, additionalConnProperties and the pool options) to
 * {@link JDBCUtilFactory}.
 */
public class JDBCUtil {

	private static Log log = LogFactory.getLog(JDBCUtil.class);

	public static Connection getConnection(Map<String, Object> connectionMap) throws GeneralException {
		try {
			Class.forName((String) connectionMap.get("driverClass"));
			return new JDBCUtilFactory().getJDBCImpl((String) connectionMap.get("url"),
					(String) connectionMap.get("user"), (String) connectionMap.get("password"), connectionMap,
					(Properties) connectionMap.get("additionalConnProperties"));
		} catch (GeneralException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralException(e);
		}
	}

	public static void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			log.error("Failure closing JDBC connection: " + e.getMessage(), e);
		}
	}
}
