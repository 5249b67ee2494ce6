package kd.bos.mq.test;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
        // Set before the module starts, so every dead letter has a target from the first one.
        System.setProperty("mq.dlx.server", dlxServer());
    }

    /** Several at once: a consumer of more than one thread sends them to the dead-letter MQ together. */
    @Test
    public void foreignAccountMessageGoesToDLXServer() throws Exception {
        // Compared as sets: with several consumer threads the forwarding order is not fixed.
        Set<Object> moved = new HashSet<>(Arrays.asList("dlx-mq1", "dlx-mq2", "dlx-mq3", "dlx-mq4"));
        for (Object body : moved) {
            publishAs(MOVED, (String) body);
        }
        publishAs(HERE, "dlx-local");
        Set<Object> forwarded = new HashSet<>();
        // Takes exactly as many as were sent; a null from a timeout makes the sets differ.
        for (int i = 0; i < moved.size(); i++) {
            forwarded.add(takeForwarded(realQueue(), 30));
        }
        assertEquals(moved, forwarded);
        assertTrue("own account's message not consumed", TestKit.await(() -> received().contains("dlx-local"), 30));
        assertFalse(received().stream().anyMatch(moved::contains));
        // This strategy stores nothing, so the table stays empty.
        assertEquals(0, rowCount());
    }
}
