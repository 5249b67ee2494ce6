package kd.bos.mq.test;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.TranscationSupport;

/**
 * Publishing inside a database transaction (J5), for the backend whose mq.server text a subclass
 * names; the subclass starts and stops any broker it needs. Queue test/q1, consumed by RecordingConsumer.
 */
public abstract class AbstractTxPublishTest {

    private static boolean started;

    protected abstract String mqServer();

    @Before
    public void startModule() {
        // Static, so the module and table are set up once for all subclasses in one JVM.
        if (!started) {
            MQTestSupport.startOnce(mqServer());
            // A table to write to, so a transaction has a database write behind its messages.
            DB.execute(DBRoute.basedata, "create table if not exists t_tx_demo (fid varchar(64))");
            started = true;
        }
    }

    @Test
    public void committedMessagesAreConsumedOnceAfterCommit() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        try (TXHandle tx = TX.required("txPublish")) {
            // nothing written yet: the route key given is the one recorded
            p.publishInDbTranscation("basedata", "tx-route");
            DB.execute(DBRoute.basedata, "insert into t_tx_demo (fid) values (?)", new Object[]{"commit"});
            // After the insert, the form without a route key is accepted; noRouteKeyIsRefused
            // shows it is refused before any write.
            p.publishInDbTranscation("tx-written");
            p.publishDelayInDbTranscation("tx-delay", 1);
            // the consumer polls for the transaction a few seconds, then puts the message off
            assertTrue("consumed before commit", collect(Arrays.asList("tx-route", "tx-written", "tx-delay"), 5).isEmpty());
        } finally {
            p.close();
        }
        // 60 s covers the consumer putting the messages off while the transaction was open.
        List<Object> got = collect(Arrays.asList("tx-route", "tx-written", "tx-delay"), 60);
        assertEquals(3, got.size());
        assertTrue(got.containsAll(Arrays.asList("tx-route", "tx-written", "tx-delay")));
        // each transaction id is moved to the consumed ones of the consumer's route once acked
        assertTrue("transaction ids left", TestKit.await(() -> count("t_dtx_mq_xid") == 0 && count("t_dtx_mq_consumed") == 3, 20));
        // A short extra wait in which none may arrive a second time.
        assertTrue("consumed again", collect(Arrays.asList("tx-route", "tx-written", "tx-delay"), 2).isEmpty());
    }

    @Test
    public void rolledBackMessageIsNeverConsumed() throws Exception {
        // The counter is cumulative across tests, so only growth past this reading counts.
        long rolledBack = rollbackCount();
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        try (TXHandle tx = TX.required("txRollback")) {
            DB.execute(DBRoute.basedata, "insert into t_tx_demo (fid) values (?)", new Object[]{"rollback"});
            p.publishInDbTranscation("tx-rollback");
            p.publishInDbTranscation("tx-rollback-2");
            // Closing the handle then rolls back the insert and both messages.
            tx.markRollback();
        } finally {
            p.close();
        }
        // each message of the transaction is settled as rolled back: the count passes rolledBack + 1
        assertTrue("rolled-back message not settled", awaitRolledBackSettled(rolledBack + 1));
        // Only 1 s is needed here, because the settled wait above has already passed.
        assertTrue("rolled-back message consumed", collect(Arrays.asList("tx-rollback", "tx-rollback-2"), 1).isEmpty());
    }

    /**
     * With mq.publish.kdtx.enable the message goes to the distributed-transaction service, which
     * sends it, with its xid and seq, once the transaction commits. A denied branch comes back, also
     * when a later branch of its transaction was consumed before its redelivery.
     */
    @Test
    public void kdtxMessageIsSentOnCommitAndConsumedOnce() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        // Set after the publisher was made, so it takes effect when publishing. It is cleared in
        // finally so the other tests publish without kdtx.
        System.setProperty(KdtxSupport.DTX_ENABLE, "true");
        try {
            try (TXHandle tx = TX.required("kdtxRollback")) {
                // This message is rolled back; the last assertion checks it never arrives.
                p.publishInDbTranscation("basedata", "kdtx-rollback");
                tx.markRollback();
            }
            try (TXHandle tx = TX.required("kdtxCommit")) {
                p.publishInDbTranscation("basedata", "kdtx-commit");
                // The body later expected to arrive again with dup set.
                p.publishInDbTranscation("basedata", "deny:kdtx");
                p.publishInDbTranscation("basedata", "kdtx-last");
                // Inside the open transaction nothing may be consumed.
                assertTrue("consumed before commit", collect(Arrays.asList("kdtx-commit"), 2).isEmpty());
            }
        } finally {
            System.clearProperty(KdtxSupport.DTX_ENABLE);
            p.close();
        }
        // kdtx-last is sent but not collected; collect only takes the listed bodies.
        List<Object> got = collect(Arrays.asList("kdtx-commit", "deny:kdtx"), 60);
        // Kafka's partitions keep no order between the two
        got.sort(Comparator.comparing(String::valueOf));
        assertEquals(Arrays.asList("deny:kdtx", "kdtx-commit"), got);
        // The second delivery of the denied branch, which must carry dup.
        RecordingConsumer.Received denied = RecordingConsumer.await("deny:kdtx", 30);
        assertTrue("denied branch not delivered again", denied != null && denied.dup);
        // the consume rows of the branch (xid, seq 1)
        String sql = "select max(fxid) from t_cbs_dtx_logs where fremark = ? and fbranch_id = 1";
        Object[] params = {"execute finished"};
        assertTrue("no consume rows", TestKit.await(() -> DB.query(DBRoute.base, sql, params, rs -> rs.next() && rs.getString(1) != null), 20));
        // the same branch once more, as a redelivery
        Message again = new Message();
        again.setBody("kdtx-commit");
        again.setRequestContext(RequestContextCreator.createForMQ());
        again.setRouteKey("basedata");
        // Not null: the wait above returned only once this query found an xid.
        again.setKdtxId(DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getString(1) : null));
        again.setSeq(1);
        p = MQFactory.get().createSimplePublisher("test", "q1");
        try {
            // Sent as encoded bytes, so the message keeps the kdtx id and seq set here.
            p.$$publishConfirm(MessageSerde.get().encode(again));
        } finally {
            p.close();
        }
        // Neither the already consumed branch nor the rolled-back message may arrive.
        assertTrue("consumed again or rolled back consumed", collect(Arrays.asList("kdtx-commit", "kdtx-rollback"), 5).isEmpty());
    }

    /**
     * A branch whose kdtx id is its own transaction tag runs only once that transaction committed:
     * one whose transaction was rolled back is discarded and its consumer ended, one whose
     * transaction record is missing is discarded with its consumer left open.
     */
    @Test
    public void kdtxBranchOfRolledBackOrMissingTransactionIsDiscarded() throws Exception {
        // Fresh ids, so rows left by earlier runs cannot match.
        String rolledBack = String.valueOf(ID.genLongId());
        String missing = String.valueOf(ID.genLongId());
        // Only this xid is recorded as rolled back; the other has no transaction record at all.
        TranscationSupport.instance().xidRollBack(rolledBack);
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        try {
            for (String xid : Arrays.asList(rolledBack, missing)) {
                Message m = new Message();
                m.setBody("kdtx-" + xid);
                m.setRequestContext(RequestContextCreator.createForMQ());
                m.setRouteKey("basedata");
                m.setKdtxId(xid);
                m.setTranscationTag(xid);
                p.$$publishConfirm(MessageSerde.get().encode(m));
            }
        } finally {
            p.close();
        }
        String sql = "select fstatus from t_kdtx_received where fxid = ?";
        // Status 1 is the ended consumer of the rolled-back branch.
        assertTrue("rolled-back branch not ended", TestKit.await(() -> Integer.valueOf(1).equals(
                DB.query(DBRoute.basedata, sql, new Object[]{rolledBack}, rs -> rs.next() ? rs.getInt(1) : null)), 30));
        assertTrue("branch consumed", collect(Arrays.asList("kdtx-" + rolledBack, "kdtx-" + missing), 3).isEmpty());
        // Status 0: the branch with no transaction record was discarded but left open.
        assertEquals(Integer.valueOf(0), DB.query(DBRoute.basedata, sql, new Object[]{missing}, rs -> rs.next() ? rs.getInt(1) : null));
    }

    @Test
    public void noRouteKeyIsRefused() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        try (TXHandle tx = TX.required("txNoRoute")) {
            // Each form is checked on its own, inside a transaction with no write yet.
            assertRefused(() -> p.publishInDbTranscation(null, "tx-noroute"));
            assertRefused(() -> p.publishInDbTranscation("tx-noroute"));
            assertRefused(() -> p.publishDelayInDbTranscation("tx-noroute", 1));
        } finally {
            p.close();
        }
        assertTrue("refused message consumed", collect(Arrays.asList("tx-noroute"), 3).isEmpty());
    }

    /**
     * Waits until the consumer has dealt with the rolled-back message, without handing it over: by
     * default until it was discarded as rolled back. A backend that puts such a message off instead
     * waits for that.
     */
    protected boolean awaitRolledBackSettled(long rollbacksBefore) throws Exception {
        // Strictly greater: at least one rollback settled after the reading.
        return TestKit.await(() -> rollbackCount() > rollbacksBefore, 60);
    }

    private static void assertRefused(Runnable publish) {
        try {
            publish.run();
            fail("published without a route key");
        } catch (KDException e) {
            // the module's refusal (sQLConnection, "routKey can not be null"), possibly wrapped by the publisher
            Throwable t = e;
            // Walks the cause chain, because the publisher may wrap the module's refusal.
            while (t != null && !(t instanceof KDException && ((KDException) t).getErrorCode() == BosErrorCode.sQLConnection)) {
                t = t.getCause();
            }
            // Null means no link of the chain was the refusal; e.toString() shows what was thrown
            // instead.
            assertNotNull(e.toString(), t);
        }
    }

    /** The bodies among the given ones received within the given time; returns early once each was seen. */
    private static List<Object> collect(List<String> bodies, long seconds) throws InterruptedException {
        List<Object> got = new ArrayList<>();
        // Absolute deadline; each poll waits only for the time left.
        long end = System.currentTimeMillis() + seconds * 1000;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            // Bodies not asked for are taken off the shared queue and dropped.
            RecordingConsumer.Received r = RecordingConsumer.RECEIVED.poll(left, TimeUnit.MILLISECONDS);
            if (r != null && bodies.contains(r.body)) {
                got.add(r.body);
                // A repeat seen before all bodies arrive is kept, so size checks by callers catch
                // duplicates.
                if (got.containsAll(bodies)) {
                    break;
                }
            }
        }
        return got;
    }

    private static long rollbackCount() {
        // The counter's text is parsed; it must be a plain integer.
        return Long.parseLong(MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter").toString());
    }

    private static int count(String table) {
        // The table name is concatenated, so only fixed names are passed.
        return DB.query(DBRoute.basedata, "select count(*) from " + table, rs -> rs.next() ? rs.getInt(1) : 0);
    }
}
