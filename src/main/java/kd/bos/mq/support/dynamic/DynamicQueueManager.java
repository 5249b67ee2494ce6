package kd.bos.mq.support.dynamic;

import kd.bos.mq.config.QueueDef;

/**
 * Region-bound queue manager. One instance per region is obtained from DynamicQueueManagerFactory.
 */
public interface DynamicQueueManager {
    /**
     * set the mq region to use
     */
    public void setRegion(String region);

    /**
     * Returns the real queue name used on the broker.
     */
    public String add(QueueDef queueDef, boolean initConsumer);

    public String getQueueName(QueueDef queueDef);

    public QueueDef getQueueDef(String queueName);

    /**
     * delete queue
     */
    boolean deleteQueue(String queueName);

    /**
     * delete queue with real queueName
     */
    boolean deleteQueueByRealName(String realQueueName);

}
