package kd.bos.mq.kafka;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool that handles the records of every PollThread. PollThread already bounds the work per
 * topic with its semaphores and catches a rejection only in its outer loop, where the record would
 * be skipped without a commit; so the pool never rejects: tasks beyond its threads wait in an
 * unbounded queue. The thread count is mq.consumer.maxpoolsize (default 32), as for RabbitMQ.
 */
class KafkaConsumerWorkerPool {

    /**
     * A non-numeric value fails class initialization, and with it every later use of this pool.
     */
    private static final int POOL_SIZE = Integer.parseInt(System.getProperty("mq.consumer.maxpoolsize", "32"));
    private static final AtomicInteger THREAD_INDEX = new AtomicInteger();
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, "kafkaConsumerWorker-" + THREAD_INDEX.incrementAndGet());
                // Daemon threads, so the pool does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Idle workers end after 60 s, so an unused pool holds no threads.
        POOL.allowCoreThreadTimeOut(true);
    }

    private KafkaConsumerWorkerPool() {
    }

    static void execute(Runnable task) {
        POOL.execute(task);
    }
}
