package branobex.connector;

/**
 * The connection to the database failed. The exception handlers create it by class and then
 * set its detailed error and suggestion.
 */
public class ConnectionFailedException extends ConnectorException {

	private static final long serialVersionUID = 1L;
}
