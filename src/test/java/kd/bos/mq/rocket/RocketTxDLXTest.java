package kd.bos.mq.rocket;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

import kd.bos.exception.KDException;
import kd.bos.mq.dlx.DLXRocketDLXProducer;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.test.AbstractDLXMqTest;
import kd.bos.mq.test.AbstractTxPublishTest;
import kd.bos.mq.test.LogCapture;
import kd.bos.mq.test.RocketServer;
import kd.bos.mq.test.TestKit;

/**
 * Type rocketmq, one JVM, one start: dead letters with the mq strategy to a RocketMQ mq.dlx.server
 * (virtual host dlx on the same name server, so topics of their own), then publishing in a database
 * transaction. The dead-letter class comes first, since the module reads mq.dlx.* once.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({RocketTxDLXTest.DLXMq.class, RocketTxDLXTest.TxPublish.class})
public class RocketTxDLXTest {

    private static RocketServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server is shared by both member classes.
        server = RocketServer.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The suite's server; a member class run on its own (a -Dtest pattern picks it too) is skipped. */
    static RocketServer server() {
        // Outside the suite the server is null, so the test is skipped rather than failing.
        Assume.assumeTrue("runs within RocketTxDLXTest", server != null);
        return server;
    }

    public static class DLXMq extends AbstractDLXMqTest {

        @Override
        protected String mqServer() {
            return server().mqServer("v1");
        }

        @Override
        protected String dlxServer() {
            return server().mqServer("dlx");
        }

        @Override
        protected Object takeForwarded(String queue, long seconds) throws Exception {
            // Forwarded messages go to topic "dlx_" plus the queue name with dots replaced by
            // hyphens; for example "a.b" becomes "dlx_a-b".
            byte[] body = server().take(("dlx_" + queue).replace('.', '-'), seconds);
            // null when nothing arrived within the given seconds.
            return body == null ? null : MessageSerde.get().decode(body).getBody();
        }

        /** A send the RocketMQ producer refuses (here: one not started) fails the forward. */
        @Test(expected = KDException.class)
        public void refusedSendFails() {
            Message m = new Message();
            m.setBody("dlx-refused");
            // The producer is never started, so its send is refused.
            new DLXRocketDLXProducer(new DefaultMQProducer("dlx-not-started"), "dlx", "q1").send(m);
        }
    }

    public static class TxPublish extends AbstractTxPublishTest {

        /** What the consumer logs, among it a line a denial. */
        private static LogCapture consumerLog;

        @BeforeClass
        public static void watchDenials() {
            // Attached before any test runs, so every denial is captured.
            consumerLog = LogCapture.attach(RocketConsumer.class);
        }

        @Override
        protected String mqServer() {
            return server().mqServer("v1");
        }

        /**
         * This consumer has no rollback check: a message whose transaction id is missing is denied,
         * comes back by the broker's retries (10 s, 30 s, ...) and is discarded on the 14th. A message
         * denied again was handled on a redelivery, which comes after the rollback.
         */
        @Override
        protected boolean awaitRolledBackSettled(long rollbacksBefore) throws Exception {
            // Counts repeat denials before and after; a rise means a redelivery came after the
            // rollback.
            int before = deniedAgain();
            return TestKit.await(() -> deniedAgain() > before, 60);
        }

        private static int deniedAgain() {
            // message ids the consumer denied, one entry a denial
            List<String> denied = consumerLog.messages().stream().filter(m -> m.startsWith("messageDeny,"))
                    .map(m -> m.substring(m.indexOf("msgId:") + 6)).collect(Collectors.toList());
            // Entries minus distinct ids gives the repeat denials; for example, [a, a, b] gives 3
            // - 2 = 1.
            return denied.size() - new HashSet<>(denied).size();
        }
    }
}
