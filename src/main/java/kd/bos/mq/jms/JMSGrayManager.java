/*
 * Answers admin questions about a region's JMS queues and starts consumers for them. Each query
 * looks up the region's JMSInfo and picks the admin implementation by its type. It then addresses
 * the queue by the vhost-qualified name built from the region's server key. Failures in counting
 * and in registering consumers are rethrown as RuntimeException, while deleteQueue only logs them.
 */
package kd.bos.mq.jms;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.util.ExceptionUtils;

public class JMSGrayManager implements MQGrayManager {
	
	private static final Log logger = LogFactory.getLog(JMSGrayManager.class);

    @Override
	public void shutdown() {
		
	}

	@Override
	public long messageCount(String region, String queueName) {
		try {
			// The result adds this count to the broker's queue size; for example, a broker size of
			// 5 with an active count of 2 returns 7.
			long activeCounter = ConsumerStats.getActiveCount(queueName);
			JMSInfo jmsInfo = JMSSessionFactory.getJmsInfoByRegion(region);
			
			long count = JMSAdminFactory.getJMSAdminImpl(jmsInfo.getType()).getQueueMessageSize(jmsInfo, JMSSessionFactory.getVhostQueueNameByServerKey(JMSSessionFactory.getRegionServerKey(region), queueName));
			return count + activeCounter;
		} catch (Exception e) {
			throw new RuntimeException("JMS MQ: query message count exception, queueName: " + queueName, e);
		}
	}

	@Override
	public long consumerCount(String region, String queueName) {
	    try {
	        JMSInfo jmsInfo = JMSSessionFactory.getJmsInfoByRegion(region);
	        return JMSAdminFactory.getJMSAdminImpl(jmsInfo.getType()).getConsumerCountSize(jmsInfo, JMSSessionFactory.getVhostQueueNameByServerKey(JMSSessionFactory.getRegionServerKey(region), queueName));
	        
        } catch (Exception e) {
            throw new RuntimeException("JMS MQ: query message consumer exception, queueName: " + queueName, e);
        }
	   
	}

	@Override
	public void deleteQueue(String region, String queueName) {
        try {
            JMSInfo jmsInfo = JMSSessionFactory.getJmsInfoByRegion(region);
            JMSAdminFactory.getJMSAdminImpl(jmsInfo.getType()).deleteQueue(jmsInfo, JMSSessionFactory.getVhostQueueNameByServerKey(JMSSessionFactory.getRegionServerKey(region), queueName));
            // The stack trace of a freshly made Exception is logged, so each deletion records the
            // call path that asked for it.
            logger.warn("JMS MQ: delete queue,trace: " + ExceptionUtils.getExceptionStackTraceMessage(new Exception()));
        } catch (Exception e) {
            // Deletion failures are logged and not rethrown, so the caller gets no sign that the
            // delete failed.
            logger.error("JMS MQ: delete queue exception, queueName: " + queueName, e);
        }
	}

	@Override
	public Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency,
			MessageConsumer messageConsumer, int maxQueueLength) {
	    try {
            JMSConsumer standardConsumer = new JMSConsumer(region, queueName, autoAck
                                                           , concurrency, messageConsumer, maxQueueLength);
            // The consumer is started before it is returned, so the caller always gets a running
            // consumer or an exception.
            standardConsumer.start();
            return standardConsumer;

        } catch (Exception e) {
            throw new RuntimeException("start consumer fail,queue=" + queueName, e);
        }
	}
}
