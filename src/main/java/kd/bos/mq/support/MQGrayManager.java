package kd.bos.mq.support;

import java.util.Iterator;
import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.MessageConsumer;

public interface MQGrayManager {

	static ExtensionFactory<MQGrayManager> mqGrayManagerFactory = ExtensionFactory.getExtensionFacotry(MQGrayManager.class);
	
	/**
	 * Returns the gray manager registered under the MQ type configured for the region.
	 */
	static MQGrayManager get(String region) {
		String mqType = QueueManager.getMQType(region);
    	MQGrayManager grayManager = mqGrayManagerFactory.getExtension(mqType);
        return grayManager;
	}
    
    /**
     * 查询待消费消息数
     * @param region
     * @param queueName
     */
    long messageCount(String region, String queueName);
    
    /**
     * 查询消费者数量
     * @param region
     * @param queueName
     */
    long consumerCount(String region, String queueName);
    
    /**
     * 删除消息订阅组
     * @param region
     * @param queueName
     */
    void deleteQueue(String region, String queueName);
    
    /**
     * 注册消息订阅
     * @param region
     * @param queueName
     * @param autoAck 是否自动确认
     * @param concurrency 消费并发数
     * @param consumer 消费者
     * @param maxQueueLength 队列最大长度
     */
    Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency,
            MessageConsumer consumer, int maxQueueLength);
    
    /**
     * 释放资源
     */
    void shutdown();
    
    /**
     * 释放所有MQ资源
     */
    static void releaseResource() {
    	// Calls shutdown once per map entry, so a type shared by several entries is shut down more
    	// than once. An exception from one manager is swallowed so the remaining entries are still
    	// processed.
    	Map<String, String> mqTypeMap = QueueManager.getMqTypeMap();
		for (Iterator<Map.Entry<String, String>> it = mqTypeMap.entrySet().iterator(); it.hasNext();) {
			try {
				Map.Entry<String, String> next = it.next();
				MQGrayManager grayManager = mqGrayManagerFactory.getExtension(next.getValue());
				grayManager.shutdown();
			} catch (Exception ignore) {
			}
		}
		
    }
}
