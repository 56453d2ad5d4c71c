package branobex.tools;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message key with its arguments, formatted from the messages bundle
 * (branobex/tools/messages.properties). A key the bundle does not hold
 * prints as itself; without a key the first argument is printed.
 */
public class Message {

	public enum Type {
		Info
	}

	/**
	 * Loaded once, with the class. A missing bundle makes class initialisation fail.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("branobex.tools.messages");

	private final String key;
	private final Object[] args;

	public Message(String key, Object... args) {
		this(Type.Info, key, args);
	}

	public Message(Type type, String key, Object... args) {
		this.key = key;
		this.args = args;
	}

	public String getLocalizedMessage() {
		if (key == null) {
			// With no arguments the pattern prints as "{0}" unchanged.
			return MessageFormat.format("{0}", args);
		}
		// Bundle texts go through MessageFormat, so a single quote in them must be doubled to
		// print.
		return BUNDLE.containsKey(key) ? MessageFormat.format(BUNDLE.getString(key), args) : key;
	}

	@Override
	public String toString() {
		return getLocalizedMessage();
	}
}
