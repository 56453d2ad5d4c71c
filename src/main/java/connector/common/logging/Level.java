package connector.common.logging;

/**
 * The level at which a {@link Traceable} class traces its calls.
 */
public enum Level {
	/**
	 * The only level, and the default of Traceable.level.
	 */
	DEBUG
}
