package kd.bos.mq.fake;

import org.junit.BeforeClass;

/**
 * A lightweight deployment runs on the in-JVM MQ whatever mq.server names; here a RabbitMQ
 * server that is not there, so any use of it would fail.
 */
public class LightweightMQTest extends FakeMQTestBase {

    @BeforeClass
    public static void startModule() {
        // Must be set before start.
        System.setProperty("lightWeightDeploy", "true");
        // Port 1 has no broker, so these tests pass only if the in-JVM MQ is used.
        start("type=rabbitmq\nhost=127.0.0.1\nport=1\nuser=guest\npassword=guest\nvhost=/");
    }
}
