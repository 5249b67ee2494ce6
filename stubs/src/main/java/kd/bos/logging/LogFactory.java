// Stand-in for the platform's logger factory: every Log hands on to a log4j 1.2 Logger of the
// same name (configured by log4j.properties on the classpath).
package kd.bos.logging;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log4jLog(Logger.getLogger(clazz));
    }

    public static Log getLog(String name) {
        return new Log4jLog(Logger.getLogger(name));
    }

    private static final class Log4jLog implements Log {

        private final Logger logger;

        Log4jLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isEnabledFor(level)) {
                return;
            }
            int placeholders = countPlaceholders(format);
            Throwable t = null;
            int usable = args == null ? 0 : args.length;
            if (usable > placeholders && args[usable - 1] instanceof Throwable) {
                t = (Throwable) args[usable - 1];
                usable--;
            }
            logger.log(level, substitute(format, args, usable), t);
        }

        private static int countPlaceholders(String format) {
            if (format == null) {
                return 0;
            }
            int count = 0;
            int i = format.indexOf("{}");
            while (i >= 0) {
                count++;
                i = format.indexOf("{}", i + 2);
            }
            return count;
        }

        private static String substitute(String format, Object[] args, int usable) {
            if (format == null || usable == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder(format.length() + 32);
            int from = 0;
            for (int a = 0; a < usable; a++) {
                int i = format.indexOf("{}", from);
                if (i < 0) {
                    break;
                }
                sb.append(format, from, i).append(toText(args[a]));
                from = i + 2;
            }
            return sb.append(format, from, format.length()).toString();
        }

        private static String toText(Object arg) {
            if (arg instanceof Object[]) {
                return Arrays.deepToString((Object[]) arg);
            }
            return String.valueOf(arg);
        }

        @Override
        public void debug(String msg) {
            logger.debug(msg);
        }

        @Override
        public void debug(String msg, Throwable t) {
            logger.debug(msg, t);
        }

        @Override
        public void debug(String format, Object... args) {
            log(Level.DEBUG, format, args);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String msg, Throwable t) {
            logger.info(msg, t);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String msg) {
            logger.warn(msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.warn(msg, t);
        }

        @Override
        public void warn(String format, Object... args) {
            log(Level.WARN, format, args);
        }

        @Override
        public void error(String msg) {
            logger.error(msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }

        @Override
        public void error(Throwable t) {
            logger.error(t == null ? null : t.toString(), t);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.ERROR, format, args);
        }
    }
}
