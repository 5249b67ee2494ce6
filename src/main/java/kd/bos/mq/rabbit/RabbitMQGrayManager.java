/*
 * Gives gray-release tooling direct RabbitMQ access per region: queue depth, consumer counts,
 * queue deletion and consumer registration. Each query opens a channel from ChannelFactory and
 * closes it with try-with-resources, while registerConsumer hands its channel to the consumer it
 * starts.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;

public class RabbitMQGrayManager implements MQGrayManager {

	@Override
	public long messageCount(String region, String queueName) {
		try (Channel channel = ChannelFactory.getChannel(region)) {
			// Messages already taken and still being handled locally are added to the broker's
			// count of waiting messages; for example, 5 waiting and 2 active gives 7.
			long activeCounter = ConsumerStats.getActiveCount(queueName);
			long count = channel.messageCount(queueName);
			return count + activeCounter;
		} catch (Exception e) {
			throw new RuntimeException("Rabbitmq: query message count exception, queueName: " + queueName, e);
		}
	}

	@Override
	public long consumerCount(String region, String queueName) {
		try (Channel channel = ChannelFactory.getChannel(region)) {
			long consumerCount = channel.consumerCount(queueName);
			return consumerCount;
		} catch (Exception e) {
			throw new RuntimeException("Rabbitmq: query message consumer exception, queueName: " + queueName, e);
		}
	}

	@Override
	public void deleteQueue(String region, String queueName) {
		try (Channel channel = ChannelFactory.getChannel(region)) {
			channel.queueDelete(queueName);
		} catch (Exception e) {
			// Failures are only logged, so deleting a queue never throws to the caller.
			ExceptionLogger.log("Rabbitmq: delete queue exception, queueName: " + queueName, e);
		}
	}

	@Override
	public Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer messageConsumer,
			int maxQueueLength) {
		Channel channel = null;
		try {
			channel = ChannelFactory.getChannel(region);
			RabbitConsumer standardConsumer = new RabbitConsumer(region, queueName, autoAck, concurrency, messageConsumer, maxQueueLength, channel);
			// On success the channel stays open and belongs to the returned consumer.
			standardConsumer.start();
			return standardConsumer;
		} catch (Exception e) {
			// A consumer that failed to start leaves no open channel behind.
			try {
				if (channel != null)
					channel.close();
			} catch (Exception e1) {
			}
			throw new RuntimeException("", e);
		}
	}

	@Override
	public void shutdown() {
	}
}
