// Stand-in for the platform's in-JVM lightweight MQ consumer, built by QueueManager by reflection
// for type fakemq or a lightweight deployment, and kept with the other consumers
// (a kd.bos.mq.support.Consumer). It starts on construction, as nothing else starts it, and runs
// `concurrency` threads that take due messages from the FakeQueue of its queue, install the
// publisher's RequestContext and call the MessageConsumer with an acker:
//   ack      the message is done
//   deny     it is put back, delivered again (redelivered = true) 500 ms later
//   discard  it is dropped
// No verdict means ack; a consumer that throws has its message discarded. With autoAck the
// message is done on delivery and verdicts are ignored. A message that cannot be decoded is dropped.
// The message id is the delivery's number in this JVM.
package kd.bos.fake.mq;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

public class RabbitConsumerFake implements Consumer {

    private static final Log log = LogFactory.getLog(RabbitConsumerFake.class);

    private static final long DENY_DELAY = 500L;

    private final String region;
    private final String queueName;
    private final boolean autoAck;
    private final MessageConsumer mc;
    private final int maxQueueLength;
    private final FakeQueue queue;
    private final List<Thread> workers = new ArrayList<>();
    private volatile int concurrency;
    private volatile boolean started;
    private volatile Date startAt;

    public RabbitConsumerFake(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc,
                              int maxQueueLength) {
        this.region = region;
        this.queueName = queueName;
        this.autoAck = autoAck;
        this.concurrency = Math.max(1, concurrency);
        this.mc = mc;
        this.maxQueueLength = maxQueueLength;
        this.queue = FakeQueue.get(queueName);
        queue.setMaxLength(maxQueueLength);
        start();
    }

    @Override
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        startAt = new Date();
        for (int i = 0; i < concurrency; i++) {
            Thread t = new Thread(this::work, "RabbitConsumerFake-" + queueName + "-" + i);
            t.setDaemon(true);
            workers.add(t);
            t.start();
        }
    }

    @Override
    public synchronized void $$stop() {
        started = false;
        for (Thread t : workers) {
            t.interrupt();
        }
        workers.clear();
    }

    @Override
    public synchronized void setConcurrency(int c) {
        if (c <= 0 || c == concurrency) {
            return;
        }
        concurrency = c;
        if (started) {
            $$stop();
            start();
        }
    }

    private void work() {
        while (started && !Thread.currentThread().isInterrupted()) {
            FakeQueue.Delivery d;
            try {
                d = queue.poll(1000L);
            } catch (InterruptedException e) {
                break;
            }
            if (d == null) {
                continue;
            }
            if (!started) {
                // taken while stopping: back for the next consumer
                queue.put(d.message, d.dueTime, d.redelivered);
                break;
            }
            deliver(d);
        }
    }

    private void deliver(FakeQueue.Delivery d) {
        Message message;
        try {
            message = MessageSerde.get().decode(d.message);
        } catch (Exception e) {
            log.error("fake queue " + queueName + ": message " + d.id + " cannot be decoded, dropped", e);
            return;
        }
        Acker acker = new Acker(d);
        String messageId = String.valueOf(d.id);
        RequestContextCreator.restoreForMQ(message.getRequestContext());
        try {
            mc.onMessage(message.getBody(), messageId, d.redelivered, acker);
            acker.ack(messageId);
        } catch (Throwable t) {
            log.error("fake queue " + queueName + ": consumer failed on message " + messageId + ", discarded", t);
            acker.discard(messageId);
        } finally {
            RequestContext.set(null);
        }
    }

    private class Acker implements MessageAcker {
        private final FakeQueue.Delivery delivery;
        private boolean done;

        Acker(FakeQueue.Delivery delivery) {
            this.delivery = delivery;
        }

        // The first verdict wins.
        private synchronized boolean settle() {
            if (done || autoAck) {
                return false;
            }
            done = true;
            return true;
        }

        @Override
        public void ack(String messageId) {
            settle();
        }

        @Override
        public void deny(String messageId) {
            if (settle()) {
                queue.put(delivery.message, System.currentTimeMillis() + DENY_DELAY, true);
            }
        }

        @Override
        public void discard(String messageId) {
            settle();
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return mc;
    }

    @Override
    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public boolean isAutoAck() {
        return autoAck;
    }

    @Override
    public int getMaxQueueLength() {
        return maxQueueLength;
    }
}
