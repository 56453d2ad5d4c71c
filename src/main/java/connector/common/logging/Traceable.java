package connector.common.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or method whose calls may be traced: the level for a class,
 * and for a method whether its entry, output and exit are traced.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Traceable {
	// Runtime retention keeps these marks readable through reflection while the program runs.
	Level level() default Level.DEBUG;

	// Entry, output and exit tracing are each off unless set to true.
	boolean entry() default false;

	boolean output() default false;

	boolean exit() default false;
}
