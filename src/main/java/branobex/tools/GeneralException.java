/*
 * Checked exception of the framework, built from a message, a cause, or both.
 */
package branobex.tools;

/**
 * A checked error of the connector framework.
 */
public class GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneralException(String message) {
		super(message);
	}

	/**
	 * The message then is the cause's toString.
	 */
	public GeneralException(Throwable cause) {
		super(cause);
	}

	public GeneralException(String message, Throwable cause) {
		super(message, cause);
	}
}
