// Stand-in for the platform's in-JVM lightweight MQ (type fakemq, or any type on a lightweight
// deployment): one queue of this JVM, named by the real queue name. It holds encoded messages
// (kd.bos.mq.support.Message, as MessageSerde writes them) until they are due: a message becomes
// due at its start deliver time, or at once. A queue exists from the first publisher or consumer on
// it and is never removed; messages published before a consumer comes wait for it. At most
// maxLength messages are kept; beyond that the oldest is dropped, as a broker's max-length queue does.
package kd.bos.fake.mq;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Consumer;

class FakeQueue {

    private static final Log log = LogFactory.getLog(FakeQueue.class);

    private static final Map<String, FakeQueue> queues = new ConcurrentHashMap<>();

    private static final AtomicLong sequence = new AtomicLong();

    private final String name;
    private final DelayQueue<Delivery> messages = new DelayQueue<>();
    private volatile int maxLength = Consumer.DEFAULT_QUEUE_MAXlENGTH;

    private FakeQueue(String name) {
        this.name = name;
    }

    static FakeQueue get(String realQueueName) {
        return queues.computeIfAbsent(realQueueName, FakeQueue::new);
    }

    void setMaxLength(int maxLength) {
        this.maxLength = maxLength > 0 && maxLength <= Consumer.DEFAULT_QUEUE_MAXlENGTH ? maxLength : Consumer.DEFAULT_QUEUE_MAXlENGTH;
    }

    void put(byte[] message, long dueTime, boolean redelivered) {
        synchronized (messages) {
            while (messages.size() >= maxLength) {
                dropOldest();
            }
            messages.put(new Delivery(sequence.incrementAndGet(), message, dueTime, redelivered));
        }
    }

    // The next due message, or null when none is due within the wait.
    Delivery poll(long waitMillis) throws InterruptedException {
        return messages.poll(waitMillis, TimeUnit.MILLISECONDS);
    }

    private void dropOldest() {
        Delivery oldest = null;
        for (Iterator<Delivery> it = messages.iterator(); it.hasNext(); ) {
            Delivery d = it.next();
            if (oldest == null || d.id < oldest.id) {
                oldest = d;
            }
        }
        if (oldest != null && messages.remove(oldest)) {
            log.warn("fake queue " + name + " is full (" + maxLength + "), message " + oldest.id + " dropped");
        }
    }

    static class Delivery implements Delayed {
        final long id;
        final byte[] message;
        final long dueTime;
        final boolean redelivered;

        Delivery(long id, byte[] message, long dueTime, boolean redelivered) {
            this.id = id;
            this.message = message;
            this.dueTime = dueTime;
            this.redelivered = redelivered;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(dueTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        // Due time first, then publishing order.
        @Override
        public int compareTo(Delayed o) {
            Delivery other = (Delivery) o;
            int c = Long.compare(dueTime, other.dueTime);
            return c != 0 ? c : Long.compare(id, other.id);
        }
    }
}
