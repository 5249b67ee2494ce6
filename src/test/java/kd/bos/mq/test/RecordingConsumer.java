package kd.bos.mq.test;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

/**
 * Records what it is handed. A String body "deny:..." is denied on its first delivery,
 * "discard:..." is discarded, "throw:..." makes onMessage throw, "silent:..." returns without a verdict,
 * anything else is acked.
 */
public class RecordingConsumer implements MessageConsumer {

    /**
     * One static queue for every instance and test. Entries nobody polls stay for later awaits.
     */
    public static final BlockingQueue<Received> RECEIVED = new LinkedBlockingQueue<>();

    public static class Received {
        public final Object body;
        public final String messageId;
        public final boolean dup;
        public final String accountId;
        public final String tenantId;
        /**
         * Set when the record is built, which is the moment of delivery.
         */
        public final long time = System.currentTimeMillis();

        Received(Object body, String messageId, boolean dup, String accountId, String tenantId) {
            this.body = body;
            this.messageId = messageId;
            this.dup = dup;
            this.accountId = accountId;
            this.tenantId = tenantId;
        }
    }

    @Override
    public void onMessage(Object body, String messageId, boolean dup, MessageAcker acker) {
        // Without a request context, the account and tenant ids are recorded as null.
        RequestContext rc = RequestContext.get();
        RECEIVED.add(new Received(body, messageId, dup, rc == null ? null : rc.getAccountId(),
                rc == null ? null : rc.getTenantId()));
        // Non-String bodies never match a prefix, so they are acked.
        String s = body instanceof String ? (String) body : "";
        // A redelivery marked dup falls through to the ack below, so a deny body is acked the
        // second time.
        if (s.startsWith("deny:") && !dup) {
            acker.deny(messageId);
        } else if (s.startsWith("discard:")) {
            acker.discard(messageId);
        } else if (s.startsWith("throw:")) {
            // The delivery is recorded before the throw.
            throw new IllegalStateException(s);
        } else if (s.startsWith("silent:")) {
            return;
        } else {
            acker.ack(messageId);
        }
    }

    /** The next message whose body equals (or, for arrays, has the content of) the given one. */
    public static Received await(Object body, long seconds) throws InterruptedException {
        return TestKit.poll(RECEIVED, r -> same(r.body, body), seconds);
    }

    /**
     * The first delivery of each of the given bodies, whatever their order, by body; a body the
     * result lacks did not come within the time. Other messages handed meanwhile are dropped.
     */
    public static Map<Object, Received> awaitAll(Collection<?> bodies, long seconds) throws InterruptedException {
        Map<Object, Received> got = new HashMap<>();
        long end = System.currentTimeMillis() + seconds * 1000;
        long left;
        // This stops once every body has arrived or the time runs out. left is recomputed on each
        // pass.
        while (got.size() < bodies.size() && (left = end - System.currentTimeMillis()) > 0) {
            Received r = RECEIVED.poll(left, TimeUnit.MILLISECONDS);
            if (r != null && bodies.contains(r.body)) {
                // putIfAbsent keeps the first delivery; redeliveries of a body are ignored.
                got.putIfAbsent(r.body, r);
            }
        }
        return got;
    }

    /** A queue definition consumed by this class, e.g. for a dynamic queue. */
    public static QueueDef queueDef(String name) {
        QueueDef def = new QueueDef();
        def.setName(name);
        ConsumerDef c = new ConsumerDef();
        c.setClassName(RecordingConsumer.class.getName());
        def.setConsumers(Collections.singletonList(c));
        return def;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[]) {
            return java.util.Arrays.equals((byte[]) a, (byte[]) b);
        }
        // A null body never matches.
        return a != null && a.equals(b);
    }
}
