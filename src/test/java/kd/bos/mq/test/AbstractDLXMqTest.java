package kd.bos.mq.test;

import static org.junit.Assert.*;

import org.junit.Test;

/** Dead letters with mq.dlx.store.strategy=mq: sent to the MQ named by mq.dlx.server, nothing stored. */
public abstract class AbstractDLXMqTest extends AbstractDLXTest {

    /** The mq.dlx.server text: an MQ other than the primary one. */
    protected abstract String dlxServer();

    /** The body of the next message that reached queue (region.queue[.tag]) on the dead-letter MQ, or null. */
    protected abstract Object takeForwarded(String queue, long seconds) throws Exception;

    @Override
    protected String strategy() {
        return "mq";
    }

    @Override
    protected void configure() {
        System.setProperty("mq.dlx.server", dlxServer());
    }

    @Test
    public void foreignAccountMessageGoesToDLXServer() throws Exception {
        publishAs(MOVED, "dlx-mq");
        publishAs(HERE, "dlx-local");
        assertEquals("dlx-mq", takeForwarded(realQueue(), 30));
        assertTrue("own account's message not consumed", TestKit.await(() -> received().contains("dlx-local"), 30));
        assertFalse(received().contains("dlx-mq"));
        assertEquals(0, rowCount());
    }
}
