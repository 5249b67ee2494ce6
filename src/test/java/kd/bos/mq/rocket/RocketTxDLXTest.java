package kd.bos.mq.rocket;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.test.AbstractDLXMqTest;
import kd.bos.mq.test.AbstractTxPublishTest;
import kd.bos.mq.test.RocketServer;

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
            byte[] body = server().take(("dlx_" + queue).replace('.', '-'), seconds);
            return body == null ? null : MessageSerde.get().decode(body).getBody();
        }
    }

    public static class TxPublish extends AbstractTxPublishTest {

        /** Message ids the consumer denied, one entry a denial (RocketConsumer logs each). */
        private static final List<String> DENIED = new CopyOnWriteArrayList<>();

        @BeforeClass
        public static void watchDenials() {
            Logger.getLogger(RocketConsumer.class).addAppender(new AppenderSkeleton() {
                @Override
                protected void append(LoggingEvent event) {
                    String m = String.valueOf(event.getMessage());
                    if (m.startsWith("messageDeny,")) {
                        DENIED.add(m.substring(m.indexOf("msgId:") + 6));
                    }
                }

                @Override
                public void close() {
                }

                @Override
                public boolean requiresLayout() {
                    return false;
                }
            });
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
        protected boolean awaitRolledBackSettled(long rollbacksBefore) throws InterruptedException {
            int before = deniedAgain();
            return waitFor(() -> deniedAgain() > before, 60);
        }

        private static int deniedAgain() {
            return DENIED.size() - new HashSet<>(DENIED).size();
        }
    }
}
