package kd.bos.mq.kafka;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mq.support.AckedCallBack;
import kd.bos.mq.support.MessageCommonAcker;

/**
 * Records the verdict on one Kafka record; the first of ack, deny or discard wins and later calls
 * are ignored. Nothing is sent to the broker: PollThread commits the offset in every case and
 * re-publishes a denied record to a delay topic.
 */
public class KafkaAcker implements MessageCommonAcker {
    // Status codes: 0 pending, 1 acked, 2 denied, 3 discarded.
    private static final int ACKED = 1;
    private static final int DENIED = 2;
    private static final int DISCARDED = 3;

    /**
     * Every change is a compareAndSet from 0, so the status changes at most once.
     */
    private final AtomicInteger ackStatus = new AtomicInteger(0);
    /**
     * volatile: it may be set on one thread and read by the worker that acks.
     */
    private volatile AckedCallBack ackedCallBack;

    @Override
    public boolean hasDone() {
        return ackStatus.get() != 0;
    }

    @Override
    public void ack(String messageId) {
        // The callback runs only on a first ack, never on deny or discard.
        if (ackStatus.compareAndSet(0, ACKED) && ackedCallBack != null) {
            // Runs on the acking thread; a callback set after the first ack never runs.
            ackedCallBack.call();
        }
    }

    @Override
    public void deny(String messageId) {
        // Ignored after an ack or discard, so isDenied stays false then.
        ackStatus.compareAndSet(0, DENIED);
    }

    @Override
    public void discard(String messageId) {
        ackStatus.compareAndSet(0, DISCARDED);
    }

    @Override
    public boolean isDenied() {
        return ackStatus.get() == DENIED;
    }

    @Override
    public void setAckedCallBack(AckedCallBack ackedCallBack) {
        this.ackedCallBack = ackedCallBack;
    }

    @Override
    public boolean isAcked() {
        return ackStatus.get() == ACKED;
    }

    @Override
    public boolean isDiscarded() {
        return ackStatus.get() == DISCARDED;
    }
}
