package branobex.connectorDependencies;

import connector.common.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;

/**
 * This class is responsible to process the exception thrown by connector and
 * appropriate exception is thrown as per the language properties..
 *
 */

public class SQLLoaderExceptionHandlerService {

    private static Log log = LogFactory.getLog(SQLLoaderExceptionHandlerService.class);

    private static final String EX_INCORRECT_USERNAME_PASSWORD = "java.sql.SQLException: Failed to login ftp server";
    private static final String EX_CSV_NOT_EXIST = ".csv doesn't exist";
    private static final String EX_BIN_NOT_EXIST = ".bin doesn't exist";
    private static final String EX_TEXT_NOT_EXIST = ".txt doesn't exist";
    private static final String EX_TABLE = "Table";
    private static final String EX_INVALID_LOCATION = "doesn't exist or can't be accessed";
    private static final String EX_AUTH_FAIL = "Auth fail";
    private static final String EX_CLASS_NOT_FOUND = "java.lang.ClassNotFoundException";
    private static final String EX_IO_EXCEPTION = "java.io.IOException";
    private static final String EX_SMB_INCORRECT_USERNAME_PASSWORD = "Logon failure: unknown user name or bad password";
    private static final String EX_SMB_INVALID_LOCATION = "jcifs.smb.SmbException: The network name cannot be found.";
    private static final String EX_HTTPS = "https://";
    private static final String EX_HTTP = "http://";
    private static final String EX_FILE_NOT_FOUND = "java.io.FileNotFoundException";

    /**
     * Method handles the exception thrown by connector and delegates operation
     * to helper methods to properly identify the root cause of the exception
     * and throws appropriate exception with suggestion messages which will be
     * displayed on UI
     * @param ex
     * @param nativeIdentity
     * @param opType
     * @throws ConnectorException
     */
    public void handleSQLLoaderException(Exception ex, String nativeIdentity, SQLLoaderExceptionOperationTypes opType) throws ConnectorException {

        // An exception that already carries a detailed error is not reclassified. It is only
        // wrapped and rethrown, so its message keys are not replaced by the generic ones below.
        if (ex instanceof ConnectorException && ((ConnectorException)ex).getDetailedError() != null) {
            throw new ConnectorException(ex);
        }

        // The readable label, such as "test configuration", is used in message arguments and logs.
        // A null opType throws NullPointerException here.
        final String opTypeStr = opType.toString();

        switch (opType) {
            case TESTCONNECTION:
                // This throws only when a known message pattern matches. Otherwise control falls
                // through to the generic handler on the next line, which always throws.
                handleConfigurationException(ex, opTypeStr);
                handleTestConfigurationException(ex, opTypeStr);
                break;
            case ITERATE:
                handleConfigurationException(ex, opTypeStr);
                handleIterateObjectsException(ex, opTypeStr);
                break;
            default:
                // Only this path passes nativeIdentity, which is used solely in the log text. The
                // message gets the exception message as its single argument.
                buildAndThrowException(ex, ConnectorException.class, "con_conf_sqlloader_exception_default_error",
                        null, null, nativeIdentity);
        }
    }

    /**
     * Helper method to hand the generic exception related to configuration
     * parameters and identifies the root cause of exception and throws
     * appropriate exception
     * @param ex
     * @param operType
     * @throws ConnectorException
     */
    private void handleConfigurationException(Exception ex, final String operType) throws ConnectorException {
        // A null message becomes empty so the contains checks cannot throw. Such an exception then
        // matches none of the branches.
        final String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";

        // Check for data file doesn't exist or can't be accessed...
        if (exceptionMessage.contains(EX_INVALID_LOCATION) || exceptionMessage.contains(EX_SMB_INVALID_LOCATION)) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_conf_sqlloader_exception_error", operType,
                    "con_test_conf_sqlloader_invalid_datafile_location_suggestion", null);
            // Check for incorrect credentials...
        } else if (exceptionMessage.contains(EX_INCORRECT_USERNAME_PASSWORD) || exceptionMessage.contains(EX_AUTH_FAIL) ||
                exceptionMessage.contains(EX_SMB_INCORRECT_USERNAME_PASSWORD) || (exceptionMessage.contains(EX_IO_EXCEPTION) &&
                (exceptionMessage.contains(EX_HTTP) || exceptionMessage.contains(EX_HTTPS)))) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_conf_sqlloader_exception_error", operType,
                    "con_test_conf_sqlloader_invalidconfig_exception_wrong_user_password_suggestion", null);
            // Check for table doesn't exist in the source...
        } else if ((exceptionMessage.contains(EX_TABLE) && exceptionMessage.contains(EX_CSV_NOT_EXIST))  || exceptionMessage.contains
                (EX_BIN_NOT_EXIST) || exceptionMessage.contains(EX_TEXT_NOT_EXIST)) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_conf_sqlloader_exception_error", operType,
                    "con_test_conf_sqlloader_invalid_sql_query_suggestion", null);
        } else if ((exceptionMessage.contains(EX_HTTP) || exceptionMessage.contains(EX_HTTPS)) && exceptionMessage.contains(EX_FILE_NOT_FOUND)) {
            buildAndThrowException(ex, ConnectionFailedException.class, "con_conf_sqlloader_exception_error", operType,
                    "con_test_conf_sqlloader_invalid_http_datafile_location_or_sql_suggestion", null);
        }
    }

    /**
     * Helper method to handle the errors while testing configuration and
     * throws appropriate exception
     * @param ex
     * @param operType
     * @throws ConnectorException
     */
    private void handleTestConfigurationException(Exception ex, final String operType) throws ConnectorException {
        buildAndThrowException(ex, ConnectorException.class, "con_conf_sqlloader_exception_default_error", operType,
                null, null);
    }

    /**
     * Helper method to handle the errors while iterating on the objects
     * and throws appropriate exception
     * @param ex
     * @param operType
     * @throws ConnectorException
     */
    private void handleIterateObjectsException(Exception ex, final String operType) throws ConnectorException {

        // This searches the whole stack trace text, so a ClassNotFoundException anywhere in the
        // cause chain matches, not just in the top message.
        if (Util.stackToString(ex).indexOf(EX_CLASS_NOT_FOUND) != -1) {
            buildAndThrowException(ex, InvalidConfigurationException.class, "con_conf_sqlloader_exception_error", operType,
                    "con_iterate_conf_sqlloader_invalidconfig_classnotfoundexception_suggestion", null);
        } else {
            buildAndThrowException(ex, ConnectorException.class, "con_conf_sqlloader_exception_default_error", operType,
                    null, null);
        }
    }

    /**
     * Helper method to build appropriate exception object and throws the
     * exception with suggestions and detailed error message
     * @param rootException
     * @param identifiedExClassType
     * @param errorMessageKey
     * @param exOperationType
     * @param suggestionMessageKey
     * @param nativeIdentity
     * @param <T>
     * @throws T
     * @throws ConnectorException
     */
    private <T extends ConnectorException> void buildAndThrowException(
            Exception rootException, Class<T> identifiedExClassType, String errorMessageKey,
            String exOperationType, String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {
        T exObj = null;

        try {
            // The exception class must have an accessible no-argument constructor. Otherwise the
            // failure below is reported as a plain ConnectorException.
            exObj = identifiedExClassType.newInstance();
            exObj.initCause(rootException);

            if (errorMessageKey != null) {
                // The argument count must match the message key's placeholders. With an operation
                // type the arguments are, for example, {"iterate", "Auth fail"}; without one they
                // are {"Auth fail"}.
                if (exOperationType != null) {
                    exObj.setDetailedError(errorMessageKey, new Object[]{exOperationType, rootException.getMessage()});
                } else {
                    exObj.setDetailedError(errorMessageKey, new Object[]{rootException.getMessage()});
                }
            }

            if (suggestionMessageKey != null) {
                // Suggestion messages take no arguments.
                exObj.setPossibleSuggestion(suggestionMessageKey, new Object[0]);
            }

        } catch (InstantiationException | IllegalAccessException objCreateEx) {
            throw new ConnectorException("Failed to instantiate exception object." + objCreateEx.getMessage(), null, objCreateEx);
        }

        // The error is logged with its stack trace before it is thrown, so callers see it in the
        // log even if they swallow it.
        if (log.isErrorEnabled()) {
            if(nativeIdentity != null) {
                log.error("Error occurred in " + exOperationType + " operation. Native identity: " +
                        nativeIdentity + ". " + exObj.getMessage(), exObj);
            } else {
                log.error("Error occurred in " + exOperationType + ". " + exObj.getMessage(), exObj);
            }
        }

        // This method never returns normally, so code after a call to it is reached only if
        // exception construction throws.
        throw exObj;
    }
}
