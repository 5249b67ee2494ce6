// Stand-in for the platform's helper that moves a RequestContext across an MQ hop: the publisher
// attaches createForMQ() to each message, the consumer installs it with restoreForMQ(...).
package kd.bos.context;

public class RequestContextCreator {

    // Never null: a copy of the thread's context, or a new default context (not made current)
    // when the thread has none.
    public static RequestContext createForMQ() {
        RequestContext rc = RequestContext.get();
        return rc != null ? rc.copy() : RequestContext.create(false);
    }

    public static void restoreForMQ(RequestContext rc) {
        RequestContext.set(rc);
    }
}
