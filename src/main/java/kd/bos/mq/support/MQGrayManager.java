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
     * @param acc
     */
    long messageCount(String region, String acc);
    
    /**
     * 查询消费者数量
     * @param region
     * @param acc
     */
    long consumerCount(String region, String acc);
    
    /**
     * 删除消息订阅组
     * @param region
     * @param acc
     */
    void deleteQueue(String region, String acc);
    
    /**
     * 注册消息订阅
     * @param region
     * @param acc
     * @param isCluster 是否集群消费
     * @param sequence 是否顺序消费
     * @param consumer 消费者
     * @param consumeStrategy 消息库存控制
     */
    Consumer registerConsumer(String region, String acc, boolean isCluster, int sequence,
            MessageConsumer consumer, int consumeStrategy);
    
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
