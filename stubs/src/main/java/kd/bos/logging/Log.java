// Stand-in for the platform's logging facade. Messages may carry SLF4J-style "{}" placeholders; a
// trailing Throwable argument that no placeholder consumes is logged as the exception.
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void debug(String msg, Throwable t);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String msg, Throwable t);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void error(String format, Object... args);
}
