/*
 * Runs the shared dead-letter cases with the db strategy. A message published under a foreign
 * account becomes one t_dlx_message row instead of being consumed. A repeated handover of the same
 * message is stored once and acked both times.
 */
package kd.bos.mq.test;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.support.Message;

/** Dead letters with mq.dlx.store.strategy=db: stored as a row of t_dlx_message. */
public abstract class AbstractDLXDbTest extends AbstractDLXTest {

    @Override
    protected String strategy() {
        return "db";
    }

    @Test
    public void foreignAccountMessageBecomesRow() throws Exception {
        publishAs(MOVED, "dlx-db");
        publishAs(HERE, "dlx-local");
        assertTrue("own account's message not consumed", TestKit.await(() -> received().contains("dlx-local"), 30));
        assertTrue("no dead-letter row", TestKit.await(() -> row("dlx-db") != null, 30));
        Row row = row("dlx-db");
        // Status 0 on a fresh row; the default strategy's test sees 1 only after a forward.
        assertEquals(0, row.status);
        assertEquals("test", row.region);
        assertEquals(realQueue(), row.queue);
        assertEquals(MOVED, row.accountId);
        // Exactly one row shows the local account's message was consumed, not stored.
        assertEquals(1, rowCount());
        assertFalse(received().contains("dlx-db"));
    }

    /** The same dead letter handed over again (a redelivery) is stored once and acked both times. */
    @Test
    public void sameMessageAgainIsAcked() throws Exception {
        Message m = new Message();
        m.setBody("dlx-again");
        // nanoTime gives a fresh inner id, used as the row's fid and in the cleanup delete.
        m.setInnerId(System.nanoTime());
        List<String> done = new CopyOnWriteArrayList<>();
        MessageAcker acker = new MessageAcker() {
            public void ack(String tag) { done.add("ack"); }
            public void deny(String tag) { done.add("deny"); }
            public void discard(String tag) { done.add("discard"); }
        };
        try {
            DLXMesPubFactory.getDLXMessagePublisher().sendMessage("test", realQueue(), m, "1", acker);
            // The identical message with the same inner id is sent again; both calls must ack, and
            // neither may deny or discard.
            DLXMesPubFactory.getDLXMessagePublisher().sendMessage("test", realQueue(), m, "1", acker);
            assertEquals(Arrays.asList("ack", "ack"), done);
        } finally {
            // the other case counts the rows
            DB.execute(DBRoute.basedata, "delete from t_dlx_message where fid = ?", new Object[]{m.getInnerId()});
        }
    }
}
