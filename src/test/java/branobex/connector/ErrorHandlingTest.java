/*
 * Checks how driver and loader errors become connector exceptions: the message and suggestion a
 * failed test connection shows, with and without exception bucketing, and how the JDBC and SQL
 * Loader handlers pick an exception class, an error key and a suggestion key from an error's text
 * or cause. Each check compares the exact class and the full formatted message.
 */
package branobex.connector;

import static branobex.connector.Sample.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import branobex.connectorDependencies.JDBCExceptionHandlerService;
import branobex.connectorDependencies.JDBCExceptionOperationTypes;
import branobex.connectorDependencies.SQLLoaderExceptionHandlerService;
import branobex.connectorDependencies.SQLLoaderExceptionOperationTypes;
import branobex.tools.Message;

/** How driver errors become connector exceptions: test connection, and each handler's classification. */
class ErrorHandlingTest {

	/** Stands for the SQL Server driver's exception, which the JDBC handler knows by its name. */
	static class SQLServerException extends SQLException {
		/**
		 * The SQLState and vendor error code go to SQLException; the tests pair each code with its
		 * server message.
		 */
		SQLServerException(String message, int errorCode) {
			super(message, "S0001", errorCode);
		}
	}

	/**
	 * The class is compared with assertEquals, so a subclass such as InvalidConfigurationException
	 * does not pass where a plain ConnectorException is expected.
	 */
	private static ConnectorException expect(Class<?> type, String message, Executable call) {
		ConnectorException e = assertThrows(ConnectorException.class, call);
		assertEquals(type, e.getClass());
		assertEquals(message, e.getMessage());
		return e;
	}

	private static void expect(Class<?> type, Message error, String suggestionKey, Executable call) {
		// The expected text is the formatted error, then " Possible suggestion: " and the
		// suggestion text, the latter two only when a suggestion key is given.
		expect(type, error + (suggestionKey == null ? "" : " Possible suggestion: " + new Message(suggestionKey)), call);
	}

	private static void jdbc(Class<?> type, String errorKey, String suggestionKey, Exception ex) {
		// The error key is formatted with the source exception's own message, and the handler is
		// called for a test connection with a null second argument.
		expect(type, new Message(errorKey, ex.getMessage()), suggestionKey, () -> new JDBCExceptionHandlerService()
				.handleJDBCException(ex, null, JDBCExceptionOperationTypes.TESTCONNECTION));
	}

	private static void loader(Class<?> type, String suggestionKey, String message, SQLLoaderExceptionOperationTypes op) {
		Exception ex = new SQLException(message);
		// A suggestion means the loader recognised the error; without one the default error key is
		// expected.
		String errorKey = suggestionKey == null ? "con_conf_sqlloader_exception_default_error" : "con_conf_sqlloader_exception_error";
		// The operation is formatted through its toString, which reads "test configuration" for
		// TESTCONNECTION and "iterate" for ITERATE, as asserted below.
		expect(type, new Message(errorKey, op.toString(), message), suggestionKey,
				() -> new SQLLoaderExceptionHandlerService().handleSQLLoaderException(ex, null, op));
	}

	@Test
	void testConnectionSaysWhatIsWrongWithAndWithoutBucketing() throws Exception {
		// Without bucketing the failure stays a plain ConnectorException whose message chains each
		// wrapped exception's class name and message.
		expect(ConnectorException.class, "branobex.connector.ConnectorException: branobex.tools.GeneralException: Failed to connect to the database at " + Sample.URL
				+ ": org.h2.jdbc.JdbcSQLInvalidAuthorizationSpecException: Wrong user name or password [28000-224]",
				() -> connector("password=wrong").testConfiguration());
		ConnectorException e = assertThrows(ConnectorException.class,
				() -> connector("jdbcExceptionBucketing=true", "SQL=select * from nosuch").testConfiguration());
		// With bucketing an unrecognised error gets the default JDBC key, formatted with the
		// cause's message.
		assertEquals(new Message("con_jdbc_exception_default_error", e.getCause().getMessage()).toString(), e.getMessage());
		String noDriver = "branobex.tools.GeneralException: java.lang.ClassNotFoundException: com.example.NoDriver";
		expect(InvalidConfigurationException.class,
				new Message("con_test_conf_jdbc_invalidconfig_exception_network_error_classnotfound", noDriver),
				"test_conf_invalidconfig_ClassNotFoundException_suggestion",
				() -> connector("jdbcExceptionBucketing=true", "jdbcDriverClass=com.example.NoDriver").testConfiguration());
		// Under SQL Loader the same missing driver gives a plain "Driver is not valid" message
		// instead of a bucketed one.
		expect(ConnectorException.class, "Driver is not valid " + noDriver,
				() -> connector("type=SQL Loader", "jdbcDriverClass=com.example.NoDriver").testConfiguration());
		// An SQL failure under SQL Loader gets the loader's default error, with the operation
		// named.
		e = assertThrows(ConnectorException.class, () -> connector("type=SQL Loader", "SQL=select * from nosuch").testConfiguration());
		assertEquals(new Message("con_conf_sqlloader_exception_default_error", "test configuration", e.getCause().getMessage()).toString(),
				e.getMessage());
	}

	@Test
	void jdbcHandlerClassifiesOracleSqlServerSybaseNetworkAndDriverErrors() throws Exception {
		// Messages that carry Oracle codes are sorted into invalid credentials, unknown database
		// and missing table.
		jdbc(ConnectionFailedException.class, "con_db_invalid_credentials_error", "con_db_invalid_credentials_suggestion",
				new SQLException("ORA-01017: invalid username/password; logon denied"));
		jdbc(ConnectionFailedException.class, "con_db_unknown_database_error", "con_db_unknown_database_suggestion",
				new SQLException("Listener refused the connection with the following error: ORA-12514"));
		jdbc(InvalidConfigurationException.class, "con_db_missing_table_error", "con_db_missing_table_suggestion",
				new SQLException("ORA-00942: table or view does not exist"));
		// An Oracle message the handler does not recognise falls to an Oracle default key, not the
		// generic JDBC one.
		jdbc(ConnectorException.class, "con_oracle_exception_default_error", null, new SQLException("ORA-00001: unique constraint"));
		// The SQL Server cases are wrapped in ConnectorException, so the handler has to look
		// through the wrapper to the driver exception.
		jdbc(ConnectionFailedException.class, "con_db_invalid_credentials_error", "con_db_invalid_credentials_suggestion",
				new ConnectorException(new SQLServerException("Login failed for user 'sa'.", 18456)));
		jdbc(InvalidConfigurationException.class, "con_db_missing_table_error", "con_db_missing_table_suggestion",
				new ConnectorException(new SQLServerException("Invalid object name 'users'.", 208)));
		// An unrecognised SQL Server error gets the generic JDBC default, not a vendor-specific
		// one.
		jdbc(ConnectorException.class, "con_jdbc_exception_default_error", null,
				new ConnectorException(new SQLServerException("Arithmetic overflow.", 8115)));
		// Network failures map to ConnectionFailedException, with different keys for the two
		// messages.
		jdbc(ConnectionFailedException.class, "con_test_conf_jdbc_invalidconfig_exception_network_error",
				"con_test_conf_jdbc_invalidconfig_exception_network_suggestion",
				new SQLException("IO Error: The Network Adapter could not establish the connection"));
		jdbc(ConnectionFailedException.class, "con_db_connection_error", "con_db_connection_suggestion",
				new SQLException("JZ006: Caught IOException: java.net.ConnectException: Connection refused"));
		jdbc(ConnectorException.class, "con_jdbc_exception_default_error", null, new SQLException("JZ0SJ: Metadata accessor information was not found"));
		// A ClassNotFoundException cause, even when wrapped, is treated as a configuration error.
		jdbc(InvalidConfigurationException.class, "con_test_conf_jdbc_invalidconfig_exception_network_error_classnotfound",
				"test_conf_invalidconfig_ClassNotFoundException_suggestion", new ConnectorException(new ClassNotFoundException("x.Driver")));
		jdbc(ConnectorException.class, "con_jdbc_exception_default_error", null, new SQLException("Deadlock detected"));
		// A SQLException with no message also gets the default key.
		jdbc(ConnectorException.class, "con_jdbc_exception_default_error", null, new SQLException());
		// Classification does not depend on the operation: under ITERATE the credentials case maps
		// just as it does for a test connection.
		Exception ex = new SQLException("ORA-01017: invalid username/password");
		expect(ConnectionFailedException.class, new Message("con_db_invalid_credentials_error", ex.getMessage()),
				"con_db_invalid_credentials_suggestion", () -> new JDBCExceptionHandlerService()
						.handleJDBCException(ex, null, JDBCExceptionOperationTypes.ITERATE));
		// The cast passes null as a single format argument; without it the varargs array itself
		// would be null.
		expect(ConnectorException.class, new Message("con_jdbc_exception_default_error", (Object) null), null,
				() -> new JDBCExceptionHandlerService().handleJDBCException(new SQLException(), null, JDBCExceptionOperationTypes.ITERATE));
	}

	@Test
	void sqlLoaderHandlerClassifiesLocationCredentialsTableHttpAndDriverErrors() throws Exception {
		SQLLoaderExceptionOperationTypes test = SQLLoaderExceptionOperationTypes.TESTCONNECTION;
		// Loader errors are told apart by their text (data file location, FTP login, missing
		// table, and an HTTP file-not-found under ITERATE), each a ConnectionFailedException with
		// its own suggestion.
		loader(ConnectionFailedException.class, "con_test_conf_sqlloader_invalid_datafile_location_suggestion",
				"/data/users.csv doesn't exist or can't be accessed", test);
		loader(ConnectionFailedException.class, "con_test_conf_sqlloader_invalidconfig_exception_wrong_user_password_suggestion",
				"java.sql.SQLException: Failed to login ftp server", test);
		loader(ConnectionFailedException.class, "con_test_conf_sqlloader_invalid_sql_query_suggestion", "Table users.csv doesn't exist", test);
		loader(ConnectionFailedException.class, "con_test_conf_sqlloader_invalid_http_datafile_location_or_sql_suggestion",
				"http://files/users.csv: java.io.FileNotFoundException", SQLLoaderExceptionOperationTypes.ITERATE);
		// Text that matches none of these gets no suggestion and the default loader key.
		loader(ConnectorException.class, null, "Syntax error in SQL", test);
		Exception ex = new ConnectorException(new ClassNotFoundException("x.Driver"));
		// Under ITERATE a missing driver class is a configuration error with an iterate-specific
		// suggestion.
		expect(InvalidConfigurationException.class, new Message("con_conf_sqlloader_exception_error", "iterate", ex.getMessage()),
				"con_iterate_conf_sqlloader_invalidconfig_classnotfoundexception_suggestion", () -> new SQLLoaderExceptionHandlerService()
						.handleSQLLoaderException(ex, null, SQLLoaderExceptionOperationTypes.ITERATE));
	}
}
