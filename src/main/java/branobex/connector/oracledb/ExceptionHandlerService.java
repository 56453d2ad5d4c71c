package branobex.connector.oracledb;

import static branobex.connectorDependencies.JDBCExceptionHandlerService.buildAndThrowException;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;

/**
 * Turns an Oracle error (ORA-nnnnn) into a connector exception with message keys.
 */
public class ExceptionHandlerService {

	public void handleOracleDBException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException {
		String message = String.valueOf(ex.getMessage());
		if (message.contains("ORA-01017")) {
			buildAndThrowException(ex, ConnectionFailedException.class, "con_db_invalid_credentials_error", null,
					"con_db_invalid_credentials_suggestion", nativeIdentity);
		} else if (message.contains("ORA-12505") || message.contains("ORA-12514")) {
			buildAndThrowException(ex, ConnectionFailedException.class, "con_db_unknown_database_error", null,
					"con_db_unknown_database_suggestion", nativeIdentity);
		} else if (message.contains("ORA-00942")) {
			buildAndThrowException(ex, InvalidConfigurationException.class, "con_db_missing_table_error", null,
					"con_db_missing_table_suggestion", nativeIdentity);
		}
		buildAndThrowException(ex, ConnectorException.class, "con_oracle_exception_default_error", null, null,
				nativeIdentity);
	}
}
