package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Stand-in for the runtime's logging helper, a small replacement written for this module: logs a record with its source
 * class and method, its parameters and the logger's resource bundle, so that a message key prints its text.
 */
public final class LogHelper {

    private LogHelper() {
    }

    /**
     * Logs a message without a throwable.
     *
     * @param logger     The logger.
     * @param level      The level.
     * @param className  The source class.
     * @param methodName The source method.
     * @param message    A message key of the logger's resource bundle, or the message itself.
     * @param params     The message parameters.
     */
    public static void log(Logger logger, Level level, String className, String methodName, String message,
            Object[] params) {
        log(logger, level, className, methodName, message, params, null);
    }

    /**
     * Logs a message with a throwable.
     *
     * @param logger     The logger.
     * @param level      The level.
     * @param className  The source class.
     * @param methodName The source method.
     * @param message    A message key of the logger's resource bundle, or the message itself.
     * @param params     The message parameters.
     * @param thrown     The throwable.
     */
    public static void log(Logger logger, Level level, String className, String methodName, String message,
            Object[] params, Throwable thrown) {
        LogRecord record = new LogRecord(level, message);
        record.setLoggerName(logger.getName());
        record.setSourceClassName(className);
        record.setSourceMethodName(methodName);
        record.setParameters(params);
        record.setThrown(thrown);
        record.setResourceBundle(logger.getResourceBundle());
        record.setResourceBundleName(logger.getResourceBundleName());
        logger.log(record);
    }
}
