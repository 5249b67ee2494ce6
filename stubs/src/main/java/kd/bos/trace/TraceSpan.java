// Stand-in for the platform's trace span: trace id (the thread's request context's, else a new
// one), tags and duration, written to the debug log on close. The line is made only when debug
// logging is on.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;

public class TraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TraceSpan.class);

    private final String component;
    private final String operation;
    private final boolean active;
    private final String traceId;
    private final long startNanos = System.nanoTime();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String component, String operation, boolean active) {
        this.component = component;
        this.operation = operation;
        this.active = active;
        RequestContext rc = RequestContext.get();
        this.traceId = rc != null && rc.getTraceId() != null ? rc.getTraceId() : TraceIdUtil.createTraceIdString();
    }

    public void addTag(String key, String value) {
        if (active) {
            tags.put(key, value);
        }
    }

    // What the topology reporter tags; here the span itself.
    public Object getInnerSpan() {
        return active ? this : null;
    }

    @Override
    public void close() {
        if (active) {
            log.debug("span {}/{} traceId={} {} us {}", component, operation, traceId,
                    (System.nanoTime() - startNanos) / 1000, tags);
        }
    }
}
