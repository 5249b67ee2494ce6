// Stand-in for the platform's cache high-availability options. The cache stand-in lives in this JVM (one node),
// so the flags are kept but change nothing.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean first;
    private final boolean second;

    public DistributeCacheHAPolicy(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "DistributeCacheHAPolicy(" + first + "," + second + ")";
    }
}
