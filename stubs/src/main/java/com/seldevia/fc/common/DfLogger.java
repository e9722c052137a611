// Stand-in for the repository client: its logger, handing on to log4j 1.2.
package com.seldevia.fc.common;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Static logging with {0}-style placeholders. The logger is the one named after the
 * source's class (the source may be an object, a class or null).
 */
public final class DfLogger {

	private DfLogger() {
	}

	public static void debug(Object source, String message, Object[] params, Throwable t) {
		log(source, Level.DEBUG, message, params, t);
	}

	public static void info(Object source, String message, Object[] params, Throwable t) {
		log(source, Level.INFO, message, params, t);
	}

	public static void warn(Object source, String message, Object[] params, Throwable t) {
		log(source, Level.WARN, message, params, t);
	}

	public static void error(Object source, String message, Object[] params, Throwable t) {
		log(source, Level.ERROR, message, params, t);
	}

	public static boolean isDebugEnabled(Object source) {
		return loggerOf(source).isDebugEnabled();
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	public static Logger getRootLogger() {
		return Logger.getRootLogger();
	}

	/** Sets the context (log4j NDC) that the messages of this thread carry. */
	public static void setClientContext(String context) {
		NDC.clear();
		NDC.push(context);
	}

	private static void log(Object source, Level level, String message, Object[] params, Throwable t) {
		Logger logger = loggerOf(source);
		if (logger.isEnabledFor(level)) {
			String text = message;
			if (params != null && params.length > 0 && message != null) {
				text = MessageFormat.format(message.replace("'", "''"), params);
			}
			logger.log(level, text, t);
		}
	}

	private static Logger loggerOf(Object source) {
		if (source == null) {
			return Logger.getRootLogger();
		}
		if (source instanceof Class) {
			return Logger.getLogger((Class<?>) source);
		}
		if (source instanceof String) {
			return Logger.getLogger((String) source);
		}
		return Logger.getLogger(source.getClass());
	}
}
