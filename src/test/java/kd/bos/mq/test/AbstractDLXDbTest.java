package kd.bos.mq.test;

import static org.junit.Assert.*;

import org.junit.Test;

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
        assertEquals(0, row.status);
        assertEquals("test", row.region);
        assertEquals(realQueue(), row.queue);
        assertEquals(MOVED, row.accountId);
        assertEquals(1, rowCount());
        assertFalse(received().contains("dlx-db"));
    }
}
