// Stand-in of the platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void error(Throwable t);
}
