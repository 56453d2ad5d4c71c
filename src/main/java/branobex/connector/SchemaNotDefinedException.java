package branobex.connector;

/**
 * The application has no schema for the object type.
 */
public class SchemaNotDefinedException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public SchemaNotDefinedException(String message) {
		super(message);
	}
}
