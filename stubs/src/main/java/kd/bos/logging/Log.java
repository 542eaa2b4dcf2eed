/* Stand-in for the host platform: a log, written through log4j. */
package kd.bos.logging;

import org.apache.log4j.Logger;

public class Log {
    private final Logger logger;

    Log(Class<?> type) {
        logger = Logger.getLogger(type);
    }

    public void info(String message, Object... args) {
        logger.info(message + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
    }

    public void warn(Throwable t) {
        logger.warn(t.getMessage(), t);
    }

    public void error(String message) {
        logger.error(message);
    }

    /** An error message whose "{}" marks take the arguments in turn. */
    public void error(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
