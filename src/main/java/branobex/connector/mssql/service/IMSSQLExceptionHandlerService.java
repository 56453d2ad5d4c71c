package branobex.connector.mssql.service;

import branobex.connector.ConnectorException;

/**
 * Turns a SQL Server error into a connector exception with message keys.
 */
public interface IMSSQLExceptionHandlerService {

	enum ExceptionOperationTypes {
		TESTCONNECTION, ITERATE
	}

	void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType) throws ConnectorException;
}
