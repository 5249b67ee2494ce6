package kd.bos.mq.rabbit;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RecordingConsumer;

public class RabbitMQTest {

    @BeforeClass
    public static void start() {
        MQTestSupport.start(MQTestSupport.RABBIT);
    }

    @Test
    public void publishReachesConsumer() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "q1");
        p.publish("hello");
        p.close();
        assertNotNull(RecordingConsumer.await("hello", 20));
    }
}
