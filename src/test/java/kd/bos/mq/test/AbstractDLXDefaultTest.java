package kd.bos.mq.test;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.Test;

import kd.bos.mq.dlx.DLXService;
import kd.bos.mq.rabbit.ExceptionLogger;

/**
 * Dead letters with mq.dlx.store.strategy=default: stored, forwarded to the MQ named by mq.dlx.server,
 * and a stored row the forward missed is forwarded later by DLXService's elected scanner.
 */
public abstract class AbstractDLXDefaultTest extends AbstractDLXTest {

    /** The mq.dlx.server text: an MQ other than the primary one. */
    protected abstract String dlxServer();

    /** The body of the next message that reached queue (region.queue[.tag]) on the dead-letter MQ, or null. */
    protected abstract Object takeForwarded(String queue, long seconds) throws Exception;

    @Override
    protected String strategy() {
        return "default";
    }

    @Test
    public void foreignAccountMessageIsStoredForwardedAndRescanned() throws Exception {
        // no dead-letter MQ configured yet: the message is stored and its forward fails
        LogCapture errors = LogCapture.attach(ExceptionLogger.class);
        // Sent before mq.dlx.server is set, so its forward fails and its row stays at status 0 for
        // the scanner.
        publishAs(MOVED, "dlx-stored");
        assertTrue("forward not tried", TestKit.await(
                () -> errors.messages().stream().anyMatch(m -> m.startsWith("migrate message fail")), 30));
        Row stored = row("dlx-stored");
        assertNotNull(stored);
        assertEquals(0, stored.status);

        // Forwards now have a target; the row stored above stays unforwarded until the scan.
        System.setProperty("mq.dlx.server", dlxServer());
        publishAs(MOVED, "dlx-moved");
        assertEquals("dlx-moved", takeForwarded(realQueue(), 30));
        assertTrue("forwarded row not marked", TestKit.await(() -> {
            Row r = row("dlx-moved");
            return r != null && r.status == 1;
        }, 10));

        // the elected scanner's task, run now instead of 500 s after the election
        Field f = DLXService.class.getDeclaredField("scanTask");
        f.setAccessible(true);
        TimerTask scan = (TimerTask) f.get(null);
        assertNotNull("no elected scanner", scan);
        scan.run();
        assertEquals("dlx-stored", takeForwarded(realQueue(), 30));
        assertTrue("rescanned row not marked", TestKit.await(() -> {
            Row r = row("dlx-stored");
            // Count 1: the scan forwarded this row once, and marked it as the direct forward marks
            // its rows.
            return r.status == 1 && r.count == 1;
        }, 10));
        // Neither foreign message may reach the consumer, whether forwarded directly or by the
        // scan.
        assertFalse(received().contains("dlx-stored") || received().contains("dlx-moved"));
    }
}
