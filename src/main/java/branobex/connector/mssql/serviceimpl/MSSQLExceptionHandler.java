package branobex.connector.mssql.serviceimpl;

import static branobex.connectorDependencies.JDBCExceptionHandlerService.buildAndThrowException;

import java.sql.SQLException;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;

/**
 * Turns a SQL Server error, by its error number, into a connector exception with message keys.
 */
public class MSSQLExceptionHandler implements IMSSQLExceptionHandlerService {

	private static final int LOGIN_FAILED = 18456;
	private static final int CANNOT_OPEN_DATABASE = 4060;
	private static final int INVALID_OBJECT_NAME = 208;

	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException {
		int errorCode = 0;
		for (Throwable t = ex; t != null; t = t.getCause()) {
			if (t instanceof SQLException) {
				errorCode = ((SQLException) t).getErrorCode();
			}
		}
		if (errorCode == LOGIN_FAILED) {
			buildAndThrowException(ex, ConnectionFailedException.class, "con_db_invalid_credentials_error", null,
					"con_db_invalid_credentials_suggestion", nativeIdentity);
		} else if (errorCode == CANNOT_OPEN_DATABASE) {
			buildAndThrowException(ex, ConnectionFailedException.class, "con_db_unknown_database_error", null,
					"con_db_unknown_database_suggestion", nativeIdentity);
		} else if (errorCode == INVALID_OBJECT_NAME) {
			buildAndThrowException(ex, InvalidConfigurationException.class, "con_db_missing_table_error", null,
					"con_db_missing_table_suggestion", nativeIdentity);
		}
		buildAndThrowException(ex, ConnectorException.class, "con_jdbc_exception_default_error", null, null,
				nativeIdentity);
	}
}
