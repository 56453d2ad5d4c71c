package branobex.object;

import java.util.HashMap;

/**
 * Named configuration values of an application.
 */
public class Attributes extends HashMap<String, Object> {

	/**
	 * Fixed so that a serialized map stays readable after this class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
