package kd.bos.mq.kafka;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.apache.kafka.common.header.Header;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import kd.bos.mq.test.AbstractTxPublishTest;
import kd.bos.mq.test.KafkaServer;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.TestKit;

/** Type kafka; the module starts here, once its consumer fetches from every partition a publish cannot be missed. */
public class KafkaTxPublishTest extends AbstractTxPublishTest {

    private static KafkaServer kafka;

    @BeforeClass
    public static void start() throws Exception {
        kafka = KafkaServer.start();
        // The module starts before the wait, since the wait needs its consumer.
        MQTestSupport.startOnce(server());
        // The consumer must fetch from every partition before the base class publishes, so no
        // publish is missed.
        assertTrue(kafka.awaitFetching(topic(), 60));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (kafka != null) {
            kafka.stop();
        }
    }

    private static String server() {
        return kafka.mqServer("v1");
    }

    private static String topic() {
        // Same naming as elsewhere: the "v1_" prefix, then every dot replaced by a dash.
        return ("v1_test.q1." + MQTestSupport.tag()).replace('.', '-');
    }

    @Override
    protected String mqServer() {
        return server();
    }

    /**
     * This consumer has no rollback check: a message whose transaction id is missing is denied and
     * put in the delay topics (10 s, then 30 s, ...) until it is older than the wait time (300 s).
     * One in the 30 s topic was denied again on a redelivery, which comes after the rollback.
     */
    @Override
    protected boolean awaitRolledBackSettled(long rollbacksBefore) throws Exception {
        // Counted first, so records already in the 30 s topic are not taken as a new redelivery.
        long before = deniedAgain();
        // Settled once a new record aimed at this queue shows up in the 30 s topic. Returns false
        // after 60 s.
        return TestKit.await(() -> deniedAgain() > before, 60);
    }

    private static long deniedAgain() {
        byte[] target = topic().getBytes();
        return kafka.records("v1_30s_bos").stream().filter(r -> {
            // Uses the last targetTopic header, compared byte for byte with this queue's topic
            // name.
            Header h = r.headers().lastHeader("targetTopic");
            return h != null && Arrays.equals(h.value(), target);
        }).count();
    }
}
