package branobex.connector.sybase;

/**
 * The operations whose Sybase errors are classified.
 */
public enum SybaseExceptionOperationTypes {
	TESTCONNECTION, ITERATE
}
