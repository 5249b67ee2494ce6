package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.mq.demo.DemoHost;
import kd.bos.mq.test.ChildJvm;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.TestKit;

/** The example host in a child JVM: the whole start-up as the platform runs it, including the exit it may take. */
public class RabbitMQHostTest {

    private static Map<String, String> settings(String mqServer) {
        Map<String, String> props = new HashMap<>();
        props.put("mq.server", mqServer);
        // A tag unique to this run: "h" followed by nanoTime in base 36. It keeps the child's
        // queue names apart from other runs.
        props.put("mq.debug.queue.tag", "h" + Long.toString(System.nanoTime(), 36));
        props.put("demo.wait.seconds", "60");
        return props;
    }

    /** J18: DemoHost sends helloack0 and dennnnny1 in a DB transaction, DemoConsumer logs both, the host exits 0. */
    @Test
    public void demoHostConsumesDemoMessages() throws Exception {
        Map<String, String> props = settings(MQTestSupport.RABBIT);
        ChildJvm.Result r;
        try {
            // The child JVM is given 150 s before the run is abandoned.
            r = ChildJvm.run(DemoHost.class.getName(), props, 150);
        } finally {
            // The tagged queue is deleted even when the child run throws.
            RabbitAdmin.deleteQueues("demo.demo_queue." + props.get("mq.debug.queue.tag"));
        }
        // The child's output is the failure message, so a failed run shows its log.
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("DemoConsumer - helloack0"));
        assertTrue(r.output, r.output.contains("DemoConsumer - dennnnny1"));
    }

    /** J1: with no broker listening, the connection check gives up after mq.check.connection.max tries and exits -1. */
    @Test
    public void startExitsWithoutBroker() throws Exception {
        // A free port has no listener, so every connection try is refused.
        int closedPort = TestKit.freePort();
        Map<String, String> props = settings(MQTestSupport.RABBIT.replace("port=5672", "port=" + closedPort));
        // Two tries, which produces exactly the two failure lines asserted below.
        props.put("mq.check.connection.max", "2");
        ChildJvm.Result r = ChildJvm.run(DemoHost.class.getName(), props, 120);
        // The host exits -1; the parent sees it as status 255.
        assertEquals(r.output, 255, r.exitCode);
        assertTrue(r.output, r.output.contains("MQ service connection failed 1 times! Up to 2 times"));
        assertTrue(r.output, r.output.contains("MQ service connection failed 2 times! Up to 2 times"));
        assertTrue(r.output, r.output.contains("MQ service checkConnected fail , will shutdown now."));
        // The host stops before it sends its demo messages.
        assertFalse(r.output, r.output.contains("demo messages"));
    }
}
