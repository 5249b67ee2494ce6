// Stand-in for the platform's id service: 64-bit ids, unique across the cluster, made locally
// (snowflake layout: 41 bits of milliseconds since 2020-01-01 UTC, 10 bits of worker id, 12 bits
// of sequence). The worker id comes from the system property id.workerId (0-1023); unset, it is
// derived from kd.bos.instance.Instance.getInstanceId(), so give each node its own id.workerId
// where a clash must be ruled out. If the clock goes back, ids go on from the last time used.
package kd.bos.id;

import kd.bos.instance.Instance;

public class IDService {

    private static final long EPOCH = 1577836800000L;
    private static final int WORKER_BITS = 10;
    private static final int SEQUENCE_BITS = 12;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static final IDService instance = new IDService();

    private final long workerId;
    private long lastMillis = -1;
    private long sequence;

    private IDService() {
        String configured = System.getProperty("id.workerId");
        long id = configured != null ? Long.parseLong(configured.trim()) : Instance.getInstanceId().hashCode();
        this.workerId = id & ((1L << WORKER_BITS) - 1);
    }

    public static IDService get() {
        return instance;
    }

    public synchronized long genLongId() {
        long now = System.currentTimeMillis() - EPOCH;
        if (now > lastMillis) {
            lastMillis = now;
            sequence = 0;
        } else {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // This millisecond is used up: borrow the next one.
                lastMillis++;
            }
        }
        return (lastMillis << (WORKER_BITS + SEQUENCE_BITS)) | (workerId << SEQUENCE_BITS) | sequence;
    }
}
