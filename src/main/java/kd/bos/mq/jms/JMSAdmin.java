package kd.bos.mq.jms;

import kd.bos.mq.support.monitor.vo.QueuePanel;

/**
 * jms的队列管理接口，每个jms的队列管理实现类都需要实现
 */
public interface JMSAdmin {
    /**
     * 删除队列
     */
     void deleteQueue(JMSInfo info, String realQueueName) throws Exception;

    /**
     * 获取队列消息堆积数量
     */
     long getQueueMessageSize(JMSInfo info, String realQueueName) throws Exception;

    /**
     * 获取队列消费者数量
     */
     long getConsumerCountSize(JMSInfo info, String realQueueName) throws Exception;

    /**
     * 获取队列面板信息
     */
     QueuePanel getQueueInfo(JMSInfo info, String filterQueueName) throws Exception;
}
