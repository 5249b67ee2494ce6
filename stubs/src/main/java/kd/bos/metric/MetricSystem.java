// Stand-in for the platform's metric registry, in memory (no metrics back-end here): one counter
// per name, and one gauge per name (the first registration wins).
package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class MetricSystem {

    private static final Map<String, Counter> counters = new ConcurrentHashMap<>();
    private static final Map<String, Gauger<?>> gauges = new ConcurrentHashMap<>();

    public static Counter counter(String name) {
        return counters.computeIfAbsent(name, k -> new Counter());
    }

    public static void gauge(String name, Supplier<Gauger<?>> gaugerFactory) {
        gauges.computeIfAbsent(name, k -> gaugerFactory.get());
    }
}
