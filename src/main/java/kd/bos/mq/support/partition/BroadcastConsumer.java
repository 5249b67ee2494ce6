package kd.bos.mq.support.partition;

/**
 * A strategy for asking nodes to register consumers for a partition queue. getName identifies the
 * strategy.
 */
public interface BroadcastConsumer  {

    /**
     * 得到名称
     * @return
     */
    String getName();

    /**
     * 广播消费者
     *
     * @param region
     * @param queueName
     * @param queueRealName
     * @param appId
     */
    BroadcastResType broadRegisterConsumer(String region, String queueName, String queueRealName, String appId);

}
