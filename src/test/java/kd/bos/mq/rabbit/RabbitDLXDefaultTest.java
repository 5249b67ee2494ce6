package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import org.junit.ClassRule;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.test.AbstractDLXDefaultTest;
import kd.bos.mq.test.LogCapture;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitVhost;
import kd.bos.mq.test.TestKit;

/** The dead-letter MQ is a virtual host of its own on the same RabbitMQ. */
public class RabbitDLXDefaultTest extends AbstractDLXDefaultTest {

    /**
     * Provides the dlx virtual host for the class; serverText() points the dead-letter MQ at it.
     */
    @ClassRule
    public static final RabbitVhost TARGET = new RabbitVhost("dlx");

    @Override
    protected String mqServer() {
        return MQTestSupport.RABBIT;
    }

    @Override
    protected String dlxServer() {
        return TARGET.serverText();
    }

    @Override
    protected Object takeForwarded(String queue, long seconds) throws Exception {
        return TARGET.takeBody(queue, seconds);
    }

    /** A forward the dead-letter MQ refuses (no such virtual host) leaves the row at status 0, for the scanner. */
    @Test
    public void refusedForwardLeavesRowToRescan() throws Exception {
        LogCapture errors = LogCapture.attach(ExceptionLogger.class);
        // Overrides the dead-letter server with one naming a virtual host that does not exist. It
        // is cleared in finally so later cases forward normally.
        System.setProperty("mq.dlx.server.test", MQTestSupport.rabbit("no-such-vhost"));
        try {
            publishAs(MOVED, "dlx-refused");
            // Waits for the logged failure rather than a fixed time, so the status is read only
            // after the forward was tried.
            assertTrue("forward not tried", TestKit.await(
                    () -> errors.messages().stream().anyMatch(m -> m.startsWith("migrate message fail")), 30));
            // Status 0 means not moved yet, which leaves the row for the scanner.
            assertEquals(0, row("dlx-refused").status);
        } finally {
            System.clearProperty("mq.dlx.server.test");
        }
        // the other case's scan finds no row of this one
        DB.execute(DBRoute.basedata, "delete from t_dlx_message where fid = ?", new Object[]{row("dlx-refused").fid});
    }
}
