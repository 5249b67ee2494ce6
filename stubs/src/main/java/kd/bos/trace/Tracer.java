// Stand-in for the platform's tracer: spans are kept in memory while open and written to the
// debug log when closed (there is no trace collector here).
package kd.bos.trace;

public class Tracer {

    // active=false gives a span that records nothing.
    public static TraceSpan create(String component, String operation, boolean active) {
        return new TraceSpan(component, operation, active);
    }
}
