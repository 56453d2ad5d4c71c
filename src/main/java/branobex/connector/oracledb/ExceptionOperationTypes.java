package branobex.connector.oracledb;

/**
 * The operations whose Oracle errors are classified.
 */
public enum ExceptionOperationTypes {
	TESTCONNECTION, ITERATE
}
