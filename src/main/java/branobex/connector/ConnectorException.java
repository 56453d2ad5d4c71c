package branobex.connector;

import branobex.tools.Message;

/**
 * An error of a connector job. Its message shows the detailed error and the
 * possible suggestion where they are set.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	private Message localizedMessage;
	private Message detailedError;
	private Message possibleSuggestion;

	public ConnectorException() {
	}

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(Throwable cause) {
		super(cause);
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The message is a message key of the bundle, formatted with its arguments. */
	public ConnectorException(String key, Object[] args, Throwable cause) {
		super(new Message(key, args).getLocalizedMessage(), cause);
	}

	public void setLocalizedMessage(Message message) {
		this.localizedMessage = message;
	}

	public Message getDetailedError() {
		return detailedError;
	}

	public void setDetailedError(String key, Object[] args) {
		this.detailedError = new Message(key, args);
	}

	public void setPossibleSuggestion(String key, Object... args) {
		this.possibleSuggestion = new Message(key, args);
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		for (Object part : new Object[] { localizedMessage != null ? localizedMessage : super.getMessage(),
				detailedError, possibleSuggestion == null ? null : "Possible suggestion: " + possibleSuggestion }) {
			if (part != null) {
				sb.append(sb.length() > 0 ? " " : "").append(part);
			}
		}
		return sb.toString();
	}
}
