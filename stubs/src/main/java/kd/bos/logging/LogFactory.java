// Stand-in for the host platform (kd.bos API): loggers by class. They print to stderr at warn and error;
// info stays quiet unless the system property "host.log.level" is "info".
package kd.bos.logging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * In this stub each logger writes one line to stderr with time, level, thread, class name and
 * message, then the stack trace if there is one.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static final class StderrLog implements Log {
        private static final int INFO = 1;
        private static final int WARN = 2;
        private static final int ERROR = 3;

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static int threshold() {
            // The level is read from the system property on every call, so a change takes effect
            // at once; any value other than info or error means warn.
            String level = System.getProperty("host.log.level", "warn").toLowerCase(Locale.ROOT);
            switch (level) {
                case "info":
                    return INFO;
                case "error":
                    return ERROR;
                default:
                    return WARN;
            }
        }

        private void log(int level, String label, String message, Object[] args, Throwable e) {
            if (level < threshold()) {
                return;
            }
            Throwable thrown = e;
            Object[] values = args;
            // a trailing Throwable argument is printed as the exception, as loggers do
            if (thrown == null && values != null && values.length > 0
                    && values[values.length - 1] instanceof Throwable) {
                thrown = (Throwable) values[values.length - 1];
            }
            StringBuilder sb = new StringBuilder();
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ')
                    .append(label).append(" [").append(Thread.currentThread().getName()).append("] ")
                    .append(name).append(" - ").append(fill(message, values));
            if (thrown != null) {
                StringWriter sw = new StringWriter();
                thrown.printStackTrace(new PrintWriter(sw));
                sb.append(System.lineSeparator()).append(sw);
            }
            PrintStream err = System.err;
            err.println(sb);
        }

        /** fills each {} with the next argument; arguments left over are appended */
        private static String fill(String message, Object[] args) {
            String text = String.valueOf(message);
            if (args == null || args.length == 0) {
                return text;
            }
            StringBuilder sb = new StringBuilder();
            int used = 0;
            int from = 0;
            int at;
            // Example: "a {} b {}" with arguments 1, 2, 3 gives "a 1 b 2 3"; a leftover Throwable
            // is not appended as text but printed as the stack trace.
            while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            for (; used < args.length; used++) {
                if (!(args[used] instanceof Throwable)) {
                    sb.append(' ').append(args[used]);
                }
            }
            return sb.toString();
        }

        @Override
        public void info(String message) {
            log(INFO, "INFO", message, null, null);
        }

        @Override
        public void info(String message, Object... args) {
            log(INFO, "INFO", message, args, null);
        }

        @Override
        public void error(String message) {
            log(ERROR, "ERROR", message, null, null);
        }

        @Override
        public void error(String message, Object... args) {
            log(ERROR, "ERROR", message, args, null);
        }

        @Override
        public void error(String message, Throwable e) {
            log(ERROR, "ERROR", message, null, e);
        }

        @Override
        public void error(Throwable e) {
            log(ERROR, "ERROR", String.valueOf(e), null, e);
        }
    }
}
