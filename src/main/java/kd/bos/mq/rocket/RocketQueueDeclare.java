/*
 * Declares a queue's RocketMQ topic and builds its consumer. queueDeclare resolves the region's
 * server info and the queue definition, picks the queue count and creates the topic through
 * RocketMQTopicUtil with an ACL hook built from the stored credentials; getConsumer builds a
 * RocketConsumer from the queue and consumer definitions.
 */
package kd.bos.mq.rocket;

import java.util.Map;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.remoting.RPCHook;

public class RocketQueueDeclare implements QueueDeclare {
	@Override
	public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
		String serverKey = ProducerFactory.getRegionServerKey(region);
		RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(serverKey);
		// The definition must exist; a null result fails at isSequential below.
		QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
		//默认为4
		int queueNums = Integer.parseInt(System.getProperty("mq.rocketmq.topic.queuenums", "4"));
		boolean isSequential = def.isSequential();
		if (isSequential) {
			// Sequential queues get one queue per broker whatever the property says, e.g. 4
			// becomes 1.
			queueNums = 1;
		}
		String topic = ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(), queueRealName);
		RPCHook rpcHook = ProducerFactory.getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword());
		RocketMQTopicUtil.createTopic(rocketInfo, topic, queueNums, rpcHook);
	}

	@Override
	public RocketConsumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef, MessageConsumer mc) {
		int concurrency = QueueManager.getConcurrency(consumerDef);
		return new RocketConsumer(region, queueName, consumerDef.isAutoAck(), concurrency, mc, queueDef.getMaxQueueLength());
	}

}
