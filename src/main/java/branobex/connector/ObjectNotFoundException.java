package branobex.connector;

/**
 * The object asked for does not exist.
 */
public class ObjectNotFoundException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
