package branobex.connectorDependencies;

import connector.common.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;
import branobex.connector.mssql.serviceimpl.MSSQLExceptionHandler;
import branobex.connector.oracledb.ExceptionHandlerService;
import branobex.connector.oracledb.ExceptionOperationTypes;
import branobex.connector.sybase.SybaseExceptionHandlerService;
import branobex.connector.sybase.SybaseExceptionOperationTypes;

/**
 * The handler class for the JDBC common exceptions
 * 
 *
 */

public class JDBCExceptionHandlerService
{

    /**
     * Logger
     */
    private static Log                   log;

    /**
     * Substring markers searched for in the exception message text, not exact error codes.
     */
    private static final String          EX_01ZZZ              = "01ZZZ";
    private static final String          ORA                   = "ORA";
    private static final String          SYBASE_ERROR_CODE     = "JZ";
    private static final String          EX_CLASS_NOT_FOUND    = "java.lang.ClassNotFoundException";

    static
    {
        log = LogFactory.getLog(JDBCExceptionHandlerService.class);
    }

    /**
     * Parses the exception object and finds out the root cause of exception. Based on Connector exception type, appropriate error message
     * keys are set. Finally it throws ConnectorException with those respective error messages.
     * 
     * @param ex
     *            , the exception object thrown in the JDBC connector.
     * @param nativeIdentity
     *            , object name for which the exception is occurred.
     * @param opType
     *            , JDBC connector operation type.
     * @throws ConnectorException
     */
    public void handleJDBCException(Exception ex, String nativeIdentity, JDBCExceptionOperationTypes opType) throws ConnectorException {

        /*
         * A ConnectorException that already carries a detailed error is wrapped and rethrown.
         */
        if (ex instanceof ConnectorException && ((ConnectorException) ex).getDetailedError() != null) {
            // A detailed error was already set, so it is wrapped as is rather than remapped to the
            // generic keys below.
            throw new ConnectorException(ex);
        } 
        // A null opType fails here with a NullPointerException, since switch on an enum
        // dereferences it.
        switch (opType) {
        case TESTCONNECTION: {
            handleTestConfigurationException(ex);
            break;
        }
        case ITERATE: {
            handleIterateObjectsException(ex);
            break;
        }
         // Every operation other than test connection and iterate gets the generic error, and only
         // this path passes nativeIdentity for logging.
         default: {
        	 buildAndThrowException(ex, ConnectorException.class,
                 "con_jdbc_exception_default_error", null, null, nativeIdentity);
        }
        
        }
    }

    /**
     * Handles the exceptions occurred while initializing the SQL connection.
     * 
     * @param ex
     *            , the exception object thrown in the JDBC connector.
     * @throws ConnectorException
     */
    private void handleTestConfigurationException(Exception ex) throws ConnectorException {
        // A null message becomes empty so the contains checks below cannot throw. The checks run
        // in order and the first match wins, so ORA text is handled as Oracle even if Sybase
        // markers also appear.
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // ORA errors
        if (exceptionMessage.contains(ORA)) {
            ExceptionHandlerService oracleExcpHandle = new ExceptionHandlerService();
            oracleExcpHandle.handleOracleDBException(ex, null, ExceptionOperationTypes.TESTCONNECTION);
        }
        // MSSQL
        else if (ex.getCause() != null && ex.getCause().toString().contains("SQLServerException")) {
            // Throwable.toString starts with the class name, so the cause is matched by name
            // without referencing the driver class.
            MSSQLExceptionHandler mssqlExcpHandle = new MSSQLExceptionHandler();
            mssqlExcpHandle.handleException(ex, null, IMSSQLExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION);
        }
        // Network connection error
        else if (exceptionMessage.contains("The Network Adapter could not establish the connection")) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_test_conf_jdbc_invalidconfig_exception_network_error", null,
                    "con_test_conf_jdbc_invalidconfig_exception_network_suggestion", null);
        }
        // Sybase Exception
        else if (exceptionMessage.contains(EX_01ZZZ) || exceptionMessage.contains(SYBASE_ERROR_CODE)) {
            SybaseExceptionHandlerService sybaseExp = new SybaseExceptionHandlerService();
            sybaseExp.handleDBException(ex, null, SybaseExceptionOperationTypes.TESTCONNECTION);
        }
        // JDBC Jar missing          
        else if (Util.stackToString(ex).indexOf(EX_CLASS_NOT_FOUND) != -1) {
            // The whole stack text from Util.stackToString is searched, so a
            // ClassNotFoundException anywhere in it counts, not just in the message.
            buildAndThrowException(ex, InvalidConfigurationException.class,
                    "con_test_conf_jdbc_invalidconfig_exception_network_error_classnotfound", null,
                    "test_conf_invalidconfig_ClassNotFoundException_suggestion", null);
        } else {
            // Fallback when no marker matched. It uses the generic key with no suggestion.
            buildAndThrowException(ex, ConnectorException.class, "con_jdbc_exception_default_error", null, null, null);
        }
    }

    /**
     * Handles the exceptions occurred while iterating objects.
     * 
     * @param ex
     *            , the exception object thrown in the JDBC connector.
     * @throws ConnectorException
     */
    private void handleIterateObjectsException(Exception ex) throws ConnectorException {

        // Same matching order and keys as handleTestConfigurationException. Only the operation
        // type passed to the database handlers differs, so keep the two in step.
        String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
        // ORA errors
        if (exceptionMessage.contains(ORA)) {
            ExceptionHandlerService oracleExcpHandle = new ExceptionHandlerService();
            oracleExcpHandle.handleOracleDBException(ex, null, ExceptionOperationTypes.ITERATE);
        }
        // MSSQL
        else if (ex.getCause() != null && ex.getCause().toString().contains("SQLServerException")) {
            MSSQLExceptionHandler mssqlExcpHandle = new MSSQLExceptionHandler();
            mssqlExcpHandle.handleException(ex, null, IMSSQLExceptionHandlerService.ExceptionOperationTypes.ITERATE);
        }
        // Network connection error
        else if (exceptionMessage.contains("The Network Adapter could not establish the connection")) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_test_conf_jdbc_invalidconfig_exception_network_error", null,
                    "con_test_conf_jdbc_invalidconfig_exception_network_suggestion", null);
        }
        // Sybase Exception
        else if (exceptionMessage.contains(EX_01ZZZ) || exceptionMessage.contains(SYBASE_ERROR_CODE)) {
            SybaseExceptionHandlerService sybaseExp = new SybaseExceptionHandlerService();
            sybaseExp.handleDBException(ex, null, SybaseExceptionOperationTypes.ITERATE);
        }
        // JDBC Jar missing          
        else if (Util.stackToString(ex).indexOf(EX_CLASS_NOT_FOUND) != -1) {
            buildAndThrowException(ex, InvalidConfigurationException.class,
                    "con_test_conf_jdbc_invalidconfig_exception_network_error_classnotfound", null,
            "test_conf_invalidconfig_ClassNotFoundException_suggestion", null);
        } else {
            buildAndThrowException(ex, ConnectorException.class, "con_jdbc_exception_default_error", null, null, null);
        }
    }

    /**
     * Builds the ConnectorException with expected exception message and suggestion messages.
     * 
     * @param rootException
     *            Exception object thrown in JDBC connector.
     * @param identifiedExClassType
     *            ConnectorException class type for which object to be thrown.
     * @param errorMessageKey
     *            Message key to load error message associated with the exception object.
     * @param exOperationType
     *            Exception operation type.
     * @param suggestionMessageKey
     *            Message key to load possible suggestion messages associated with the exception object.
     * @param nativeIdentity
     *            Object name for which the exception is occurred.
     */
    public static <T extends ConnectorException> void buildAndThrowException(Exception rootException, Class<T> identifiedExClassType,
            String errorMessageKey, String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException
    {
        ConnectorException configException = null;

        try
        {
            // identifiedExClassType needs an accessible no-argument constructor. Otherwise the
            // reflection failure is rethrown as a plain ConnectorException below.
            configException = identifiedExClassType.newInstance();
            // initCause throws IllegalStateException if the no-argument constructor has already
            // set a cause.
            configException.initCause(rootException);

            if (errorMessageKey != null)
            {
                if (exOperationType != null)
                {
                    // Message arguments are {operation type, root message} here and only {root
                    // message} below, so each key's placeholders must match the form used.
                    configException.setDetailedError(errorMessageKey, new Object[] { exOperationType,
                            rootException.getMessage() });
                }
                else
                {
                    configException.setDetailedError(errorMessageKey,
                            new Object[] { rootException.getMessage() });
                }
            }
            if (suggestionMessageKey != null)
            {
                // Suggestion keys are loaded with no arguments.
                configException.setPossibleSuggestion(suggestionMessageKey, new Object[] {});
            }

        }
        catch (InstantiationException | IllegalAccessException objCreateEx)
        {
            throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx);
        }

        // The error is logged before it is thrown, so callers that log again will record it twice.
        if (log.isErrorEnabled())
        {
            if (nativeIdentity != null)
            {
                log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity
                        + ". " + configException.getMessage(), configException);
            }
            else
            {
                log.error("Error occurred in " + exOperationType + ". " + configException.getMessage(), configException);
            }
        }

        // Always reached after a successful build, so this method never returns normally.
        throw configException;
    }

}
