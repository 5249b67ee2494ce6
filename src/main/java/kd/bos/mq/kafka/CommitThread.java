package kd.bos.mq.kafka;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.rabbit.ExceptionLogger;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * Commits the offsets that the paired PollThread hands over through pollOffset. The Kafka client is
 * not thread-safe, so every commit holds the lock PollThread takes for poll, subscribe and commit.
 * The thread ends with its PollThread, which closes the client.
 */
class CommitThread extends Thread {

    private static final Log LOGGER = LogFactory.getLog(CommitThread.class);
    // At most this many handed-over offset maps are merged into one commit.
    private static final int MAX_BATCH = 100;

    private final String appId;
    private final org.apache.kafka.clients.consumer.KafkaConsumer<String, byte[]> consumer;
    private final ReentrantLock syncLock;
    private final PollThread pollThread;

    CommitThread(String threadName, String appId,
            org.apache.kafka.clients.consumer.KafkaConsumer<String, byte[]> consumer, ReentrantLock lock,
            PollThread pollThread) {
        this.setName(threadName);
        this.appId = appId;
        this.consumer = consumer;
        this.syncLock = lock;
        this.pollThread = pollThread;
    }

    @Override
    public void run() {
        // Offsets still queued when the poll thread ends are not committed by this loop.
        while (pollThread.isAlive()) {
            // Waits at most 10 ms; null when nothing is waiting.
            Map<TopicPartition, OffsetAndMetadata> offsets = pollThread.pollOffset();
            if (offsets == null) {
                // No sleep is needed here because pollOffset's 10 ms wait paces the loop.
                continue;
            }
            // Records finish out of order on the worker pool, so the merged commit keeps the
            // highest offset per partition.
            Map<TopicPartition, OffsetAndMetadata> batch = new HashMap<>(offsets);
            // Starts at 1 because the first map is already in batch. For example, 250 waiting maps
            // make commits of 100, 100 and 50.
            for (int i = 1; i < MAX_BATCH && (offsets = pollThread.pollOffset()) != null; i++) {
                offsets.forEach((partition, offset) -> batch.merge(partition, offset,
                        (a, b) -> a.offset() >= b.offset() ? a : b));
            }
            commit(batch);
        }
        LOGGER.info("{} ends with its poll thread, appId={}", getName(), appId);
    }

    /**
     * A failed commit is only logged. A later commit with a higher offset for the same partition
     * covers it.
     */
    private void commit(Map<TopicPartition, OffsetAndMetadata> offsets) {
        syncLock.lock();
        try {
            consumer.commitSync(offsets);
        } catch (Exception e) {
            ExceptionLogger.log("kafka commitSync error, appId=" + appId + ", offsets=" + offsets, e);
        } finally {
            syncLock.unlock();
        }
    }
}
