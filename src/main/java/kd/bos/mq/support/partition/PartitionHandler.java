package kd.bos.mq.support.partition;

/**
 * 分区Handler
 */
public interface PartitionHandler {
    /**
     * 获取分区Queue的名称
     *
     * @param queueName    原始Queue名称
     * @param partitionKey 分区键
     * @return 分区Queue名称
     */
    String getPartitionQueueName(String queueName, String partitionKey);

    /**
     * 发布前预处理
     *
     * @param region
     * @param queueName
     * @param partitionKey
     */
    void prePublish(String region, String queueName, String partitionKey);
}
