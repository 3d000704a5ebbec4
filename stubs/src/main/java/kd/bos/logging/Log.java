// Stand-in for the host platform (kd.bos API): a logger. Messages may use {} placeholders for arguments.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Object... args);

    void error(String message);

    void error(String message, Object... args);

    void error(String message, Throwable e);

    void error(Throwable e);
}
