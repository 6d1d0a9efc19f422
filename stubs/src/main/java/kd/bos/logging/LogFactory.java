// Stand-in of the platform's log factory: logs to stderr plainly.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(final Class<?> cls) {
        return new Log() {
            private void out(String level, Object msg, Throwable t) {
                System.err.println(level + " " + cls.getSimpleName() + ": " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String msg) {
                out("INFO", msg, null);
            }

            public void warn(String msg) {
                out("WARN", msg, null);
            }

            public void error(String msg) {
                out("ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                out("ERROR", msg, t);
            }

            public void error(Throwable t) {
                out("ERROR", t, t);
            }
        };
    }
}
