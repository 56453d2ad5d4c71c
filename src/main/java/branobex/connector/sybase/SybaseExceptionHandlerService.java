package branobex.connector.sybase;

import static branobex.connectorDependencies.JDBCExceptionHandlerService.buildAndThrowException;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;

/**
 * Turns a Sybase jConnect error (JZnnn) into a connector exception with message keys.
 */
public class SybaseExceptionHandlerService {

	public void handleDBException(Exception ex, String nativeIdentity, SybaseExceptionOperationTypes opType)
			throws ConnectorException {
		String message = String.valueOf(ex.getMessage());
		if (message.contains("JZ006")) {
			buildAndThrowException(ex, ConnectionFailedException.class, "con_db_connection_error", null,
					"con_db_connection_suggestion", nativeIdentity);
		} else if (message.contains("JZ00L")) {
			buildAndThrowException(ex, ConnectionFailedException.class, "con_db_invalid_credentials_error", null,
					"con_db_invalid_credentials_suggestion", nativeIdentity);
		}
		buildAndThrowException(ex, ConnectorException.class, "con_jdbc_exception_default_error", null, null,
				nativeIdentity);
	}
}
