/*
 * Runs the shared dead-letter database tests against the RabbitMQ server settings from
 * MQTestSupport.
 */
package kd.bos.mq.rabbit;

import kd.bos.mq.test.AbstractDLXDbTest;
import kd.bos.mq.test.MQTestSupport;

public class RabbitDLXDbTest extends AbstractDLXDbTest {

    @Override
    protected String mqServer() {
        return MQTestSupport.RABBIT;
    }
}
