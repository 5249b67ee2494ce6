// Stand-in for the platform's topology reporter hook: marks a span as a call to a remote component
// (address, component name, kind); a null span is ignored.
package kd.bos.trace.reporter.topology;

import kd.bos.trace.TraceSpan;

public class TopologyTagInject {

    public static void setCompentTag(Object innerSpan, String address, String component, String type) {
        if (innerSpan instanceof TraceSpan) {
            TraceSpan span = (TraceSpan) innerSpan;
            span.addTag("peer.address", address);
            span.addTag("component", component);
            span.addTag("component.type", type);
        }
    }
}
