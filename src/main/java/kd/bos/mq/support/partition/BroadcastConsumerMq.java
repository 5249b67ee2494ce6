/*
 * Registers consumers by sending an MQ broadcast that also reaches this node, telling each
 * receiver to run StartConsumer.start with the region, queue names and app id.
 */
package kd.bos.mq.support.partition;

import kd.bos.mq.broadcast.BroadcastService;

public class BroadcastConsumerMq implements BroadcastConsumer {

    private static final String DEAL_CLASS_NAME = "kd.bos.mq.support.partition.StartConsumer";
    private static final String DEAL_METHOD_NAME = "start";

    @Override
    public String getName() {
        return "mq";
    }

    @Override
    public BroadcastResType broadRegisterConsumer(String region, String queueName, String queueRealName, String appId) {
        BroadcastService.broadcastMessageContainSelf(DEAL_CLASS_NAME, DEAL_METHOD_NAME, new Object[]{region, queueName, queueRealName, appId});
        // The result does not depend on delivery; this strategy always reports ANYONE, so the
        // wrapper never marks its queues as valid.
        return BroadcastResType.ANYONE;
    }
}
