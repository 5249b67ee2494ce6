// Stand-in for the platform's metric counter: an in-memory count (no metrics back-end here).
package kd.bos.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {

    private final AtomicLong count = new AtomicLong();

    Counter() {
    }

    public void inc() {
        count.incrementAndGet();
    }

    public void dec() {
        count.decrementAndGet();
    }

    @Override
    public String toString() {
        return String.valueOf(count.get());
    }
}
