// Stand-in of the platform's log factory: logs to stderr plainly.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(final Class<?> cls) {
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO " + cls.getSimpleName() + ": " + msg);
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + cls.getSimpleName() + ": " + t);
                t.printStackTrace();
            }
        };
    }
}
