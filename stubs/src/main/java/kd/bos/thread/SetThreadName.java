// Stand-in for the platform's helper that shows the current trace id in the thread name, so a
// thread dump tells which message a thread is working on. A previous trace id is replaced.
package kd.bos.thread;

public class SetThreadName {

    private static final String MARK = " traceId=";

    public static void setTraceId(String traceId) {
        Thread t = Thread.currentThread();
        String name = t.getName();
        int i = name.indexOf(MARK);
        String base = i >= 0 ? name.substring(0, i) : name;
        t.setName(traceId == null ? base : base + MARK + traceId);
    }
}
