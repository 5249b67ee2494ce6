// Stand-in for the platform's per-thread request deadline. kd.bos.govern.timeout.TimeoutHandle
// installs one around a consumer call and watches it.
package kd.bos.context;

public class RequestTimeoutContext {

    private static final ThreadLocal<RequestTimeoutContext> current = new ThreadLocal<>();

    private final String name;
    private final String type;
    private final int timeoutMillis;

    public RequestTimeoutContext(String name, String type, int timeoutMillis) {
        this.name = name;
        this.type = type;
        this.timeoutMillis = timeoutMillis;
    }

    public static RequestTimeoutContext get() {
        return current.get();
    }

    public static void set(RequestTimeoutContext ctx) {
        if (ctx == null) {
            current.remove();
        } else {
            current.set(ctx);
        }
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public String toString() {
        return type + "/" + name + "(" + timeoutMillis + " ms)";
    }
}
