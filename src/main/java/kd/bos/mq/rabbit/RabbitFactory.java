/*
 * Builds RabbitMQ publishers for the MQ layer, turning a region and queue name into a
 * RabbitPublisher bound to a channel. The public factory methods resolve the queue's real name and
 * definition. Two of them then go through _createPublisher, which picks a channel, declares the
 * queue and sets up across-node consumption before handing the channel to the publisher. Partition
 * publishers are refused.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;

import org.apache.log4j.Logger;

public class RabbitFactory extends MQFactory {
	private static Logger logger = Logger.getLogger(RabbitFactory.class);

	@Override
	public MessagePublisher createSimplePublisher(String region, String queueName) {
		if (region == null)
			throw new KDException(BosErrorCode.rabbitmqConfiguration, new Object[] { "region cann`t been null: " + region + "/" + queueName });
		// Waits on MQ initialisation for the region before any of the queue lookups below.
		MQInit.waitForMQFinishInit(region);
		String queueRealName = QueueManager.getRealQueueName(region, queueName);
		// The definition is looked up by the real name, so a queue with no definition fails here
		// before any channel is taken.
		QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
		if (def == null) {
			throw new KDException(BosErrorCode.rabbitmqConfiguration,
					new Object[] { "queue not configured for " + region + "/" + queueName });
		}
		return _createPublisher(region, queueRealName, def);
	}

	private MessagePublisher _createPublisher(String region, String queueName, QueueDef def) {
		Channel channel;
		// With channel reuse on, the shared per-region publisher channel is used; otherwise the
		// publisher gets a channel of its own, which the catch below closes on failure.
		if (Config.reusePublisherChannel()) {
			channel = PublisherChannels.getChannel(region);
		} else {
			channel = ChannelFactory.getChannel(region);
		}
		boolean transactional = def.isTransactional();
		try {
			// Declares the queue with the definition's maximum length before the publisher exists,
			// so the first publish has a target.
			QueueManager.declareIfNeed(channel, region, queueName, def.getMaxQueueLength());
			// The "schedule" region is left out of across-node consumption setup.
			if (!"schedule".equals(region)) {
				ConsumerSupport.setAcrossNodeConsume(region, queueName, def);
			}
			return new RabbitPublisher(channel, queueName, transactional, region);
		} catch (Exception | Error t) {
			logger.error("RabbitFactory.createSimplePublisher error", t);
			// A channel opened for this publisher alone is closed again.
			if (!Config.reusePublisherChannel()) {
				try {
					channel.close();
				} catch (Exception e) {
				}
			}
			throw new KDException(t, BosErrorCode.rabbitmqException, new Object[] { "error when create publisher" });
		}
	}

	@Override
	public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
		// Skips the initialisation wait, definition lookup and queue declaration. The caller
		// supplies a real queue name, and the publisher is never transactional and always gets a
		// fresh channel.
		Channel channelNew = ChannelFactory.getChannel(region);
		return new RabbitPublisher(channelNew, realQueueName, false, region);
	}

	@Override
	public MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid) {
		MQInit.waitForMQFinishInit(region);
		String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(), appid);
		// Defines the appid-specific queue before the shared creation path declares it.
		QueueManager._$defineQueue(region, def, appid);
		return _createPublisher(region, queueRealName, def);
	}

	@Override
	public MessagePublisher createPartitionPublisher(String region, String queue,
			PartitionStrategy partitionStrategy) {
		// Partition publishing is not offered by this factory, so every call throws.
		throw new KDException(BosErrorCode.rabbitmqException, new Object[] { "can't createPartitionPublisher directly!" });
	}
}
