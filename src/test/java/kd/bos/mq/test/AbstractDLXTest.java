package kd.bos.mq.test;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

/**
 * Dead letters (J13): with mq.dlx.enable=true, a message whose account is not one of this
 * environment's (env.accounts) is taken away from the consumer by the strategy a subclass names,
 * on the backend whose mq.server text a subclass gives. Queue test/q1, consumed by RecordingConsumer.
 * The module reads these settings once, before it consumes: in a suite this class comes first.
 */
public abstract class AbstractDLXTest {

    protected static final String HERE = "acct-here";
    protected static final String MOVED = "acct-moved";

    /**
     * Static, so the settings are applied once per JVM: only the first subclass run decides the
     * strategy.
     */
    private static boolean started;

    /**
     * Keeps what received() drained from the shared queue, so later calls still return earlier
     * bodies.
     */
    private static final List<Object> SEEN = new ArrayList<>();

    protected abstract String mqServer();

    protected abstract String strategy();

    /** Settings the strategy needs before the module starts. */
    protected void configure() {
    }

    @Before
    public void startModule() {
        if (!started) {
            System.setProperty("mq.dlx.enable", "true");
            System.setProperty("mq.dlx.store.strategy", strategy());
            System.setProperty("env.accounts", HERE);
            // contexts made without a publisher's (e.g. the module's own check message) are local ones
            System.setProperty("accountId", HERE);
            // After the common settings and before the module starts, so a subclass can add to
            // them or override them.
            configure();
            MQTestSupport.startOnce(mqServer());
            started = true;
        }
    }

    protected static void publishAs(String accountId, String body) {
        // Restored in finally so the foreign account does not stay on this thread for later code.
        RequestContext previous = RequestContext.get();
        RequestContext rc = RequestContext.create(true);
        rc.setAccountId(accountId);
        // Tenant follows the account, so both name the same account.
        rc.setTenantId(accountId);
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        try {
            p.publish(body);
        } finally {
            p.close();
            RequestContext.set(previous);
        }
    }

    protected static String realQueue() {
        // The queue name the module actually uses: region.queue plus the run's tag, as stored in
        // fqueue.
        return "test.q1." + MQTestSupport.tag();
    }

    /** Every body the consumer has been handed so far. */
    protected static synchronized List<Object> received() {
        RecordingConsumer.Received r;
        while ((r = RecordingConsumer.RECEIVED.poll()) != null) {
            SEEN.add(r.body);
        }
        return new ArrayList<>(SEEN);
    }

    /** The t_dlx_message row holding the message with this body, or null. */
    protected static Row row(String body) {
        // Every row is read and decoded, because a row is found by message body, not by fid. This
        // returns the first match.
        return DB.query(DBRoute.basedata, "select fid, fstatus, fcount, fregion, fqueue, fmessage from t_dlx_message", rs -> {
            while (rs.next()) {
                Message m = MessageSerde.get().decode(rs.getBytes("fmessage"));
                if (body.equals(m.getBody())) {
                    return new Row(rs.getLong("fid"), rs.getInt("fstatus"), rs.getInt("fcount"), rs.getString("fregion"),
                            rs.getString("fqueue"), m.getRequestContext().getAccountId());
                }
            }
            return null;
        });
    }

    protected static int rowCount() {
        // An empty result counts as 0.
        return DB.query(DBRoute.basedata, "select count(*) from t_dlx_message", rs -> rs.next() ? rs.getInt(1) : 0);
    }

    protected static class Row {
        public final long fid;
        public final int status;
        public final int count;
        public final String region;
        public final String queue;
        public final String accountId;

        Row(long fid, int status, int count, String region, String queue, String accountId) {
            this.fid = fid;
            this.status = status;
            this.count = count;
            this.region = region;
            this.queue = queue;
            this.accountId = accountId;
        }
    }
}
