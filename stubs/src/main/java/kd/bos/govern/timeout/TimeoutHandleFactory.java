// Stand-in for the platform's factory of request-deadline watchers.
package kd.bos.govern.timeout;

public class TimeoutHandleFactory {

    public static TimeoutHandle get() {
        return new TimeoutHandle();
    }
}
