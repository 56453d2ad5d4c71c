/*
 * Wraps a commons-logging Log so that a message supplier is called only when its level is enabled,
 * which keeps the cost of building text out of disabled levels. Every logged text starts with the
 * current context from LoggerUtil.
 */
package connector.common.logging;

import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.LoggerUtil;

/**
 * A commons-logging logger whose messages are built only when their level is
 * enabled, each led by the logging context of {@link LoggerUtil}.
 */
public class ConnectorLogger {

	private final Log log;

	/**
	 * Private, so instances come only from getLogger.
	 */
	private ConnectorLogger(Log log) {
		this.log = log;
	}

	public static ConnectorLogger getLogger(Class<?> c) {
		return new ConnectorLogger(LogFactory.getLog(c));
	}

	/**
	 * Each caller runs this after its level check, so neither the context nor the supplier is read
	 * for a disabled level.
	 */
	private static String text(Supplier<String> message) {
		return LoggerUtil.getContext() + message.get();
	}

	public void debug(Supplier<String> message) {
		if (log.isDebugEnabled()) {
			log.debug(text(message));
		}
	}

	public void info(Supplier<String> message) {
		if (log.isInfoEnabled()) {
			log.info(text(message));
		}
	}

	public void warn(Supplier<String> message) {
		if (log.isWarnEnabled()) {
			log.warn(text(message));
		}
	}

	public void warn(Supplier<String> message, Throwable t) {
		if (log.isWarnEnabled()) {
			log.warn(text(message), t);
		}
	}

	public void error(Supplier<String> message, Throwable t) {
		if (log.isErrorEnabled()) {
			log.error(text(message), t);
		}
	}
}
