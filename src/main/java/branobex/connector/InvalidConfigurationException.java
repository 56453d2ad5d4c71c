package branobex.connector;

/**
 * The application configuration is not valid. The exception handlers create it by class and then
 * set its detailed error and suggestion.
 */
public class InvalidConfigurationException extends ConnectorException {

	private static final long serialVersionUID = 1L;
}
