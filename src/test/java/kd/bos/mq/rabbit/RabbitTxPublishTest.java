/*
 * Runs every AbstractTxPublishTest case on the RabbitMQ server text MQTestSupport.RABBIT.
 */
package kd.bos.mq.rabbit;

import kd.bos.mq.test.AbstractTxPublishTest;
import kd.bos.mq.test.MQTestSupport;

public class RabbitTxPublishTest extends AbstractTxPublishTest {

    @Override
    protected String mqServer() {
        return MQTestSupport.RABBIT;
    }
}
