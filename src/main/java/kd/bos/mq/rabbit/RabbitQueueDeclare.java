/*
 * Declares RabbitMQ queues and builds consumers for the MQ layer, using one cached declaration
 * channel per region. queueDeclare goes through getChannel, which replaces a cached channel once
 * ChannelFactory reports it needs rebuilding. It recovers from one broker argument mismatch by
 * deleting and redeclaring the queue. Outside lightweight deployments, the static block starts a
 * timer that watches every started RabbitConsumer and restarts it when its channel or broker
 * consumer count shows it has stopped consuming.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;

public class RabbitQueueDeclare implements QueueDeclare {
	private static final Log logger = LogFactory.getLog(RabbitQueueDeclare.class);
	/**
	 * Declaration channels by region, filled lazily by getChannel.
	 */
	private static Map<String, Channel> channels;

	@Override
	public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
		try {
			// Declares a non-exclusive queue that is not auto-deleted; isDuration sets durability.
			getChannel(region).queueDeclare(queueRealName, isDuration, false, false, args);
		} catch (Exception e) {
			// an existing queue without x-max-length is deleted and declared again
			if (e.getCause() != null && e.getCause() instanceof ShutdownSignalException) {
				ShutdownSignalException sse = (ShutdownSignalException) e.getCause();
				if (sse != null && sse.getMessage() != null && sse.getMessage().indexOf("inequivalent arg 'x-max-length'") > 0) {
					try {
						// Only an existing queue with no x-max-length is replaced; each step goes
						// back through getChannel, which can supply a new channel after the failed
						// declare.
						if (sse.getMessage().indexOf("but current is none") > 0) {
							getChannel(region).queueDelete(queueRealName);
							getChannel(region).queueDeclare(queueRealName, isDuration, false, false, args);
						}
					} catch (Exception e1) {
						ExceptionLogger.log("queueDeclare", e1);
						throw new KDException(e1, BosErrorCode.rabbitmqException, new Object[0]);
					}
					// Returns after the redeclare; an existing queue with another max length is kept as
					// it is.
					return;
				}
			}

			// Any other failure is wrapped as a KDException.
			throw new KDException(e, BosErrorCode.rabbitmqException, new Object[0]);
		}
	}

	@Override
	public RabbitConsumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
			MessageConsumer mc) {
		// The consumer definition gives a concurrency, which region- and queue-specific init
		// configuration may then replace.
		int concurrency = QueueManager.getConcurrency(consumerDef);
		concurrency = ConfigForInitConsumer.getConcurrency(region, queueName, concurrency);
		Channel channel = ChannelFactory.getChannel(region);
		// The consumer gets its own new channel and is returned without being started.
		RabbitConsumer consumer = new RabbitConsumer(region, queueName, consumerDef.isAutoAck(), concurrency, mc, queueDef.getMaxQueueLength(), channel);
		return consumer;
	}

	private static Channel getChannel(String region) {
		Channel channel = channels.get(region);
		// Double-checked: the unlocked read serves the common case, and the recheck under the lock
		// stops two threads from both building a channel for the same region.
		if (ChannelFactory.isChannelNeedReBuild(channel)) {
			synchronized (channels) {
				channel = channels.get(region);
				if (ChannelFactory.isChannelNeedReBuild(channel)) {
					channel = ChannelFactory.getChannel(region);
					channels.put(region, channel);
				}
			}
		}
		return channel;
	}

	static {
		if (!Instance.isLightWeightDeploy()) {
			Timer timer = new Timer("MQConsumerChannelMonitor");
			// First run after 300000 ms (five minutes), then every 60000 ms.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						// Read on every run, so the broker consumer-count check can be switched
						// off without a restart; it defaults to true.
						boolean consumerCountEnable = Boolean
								.parseBoolean(System.getProperty("mq.rabbitmq.consumerCount.enable", "true"));
						QueueManager.getConsumers().forEach((queueKey, entry) -> {
							// Consumers of other MQ types are skipped.
							if (!(entry instanceof RabbitConsumer)) {
								return;
							}
							RabbitConsumer consumer = (RabbitConsumer) entry;
							Channel channel = consumer.getChannel();
							if (consumer.isStarted()) {
								// While the monitor has paused the service, an open channel is
								// closed and the consumer is not restarted.
								if (Instance.isPausedServiceByMonitor()) {
									try {
										if (channel.isOpen())
											channel.close();
									} catch (Exception e1) {
										RabbitQueueDeclare.logger.error("consumer mqchannel error ", e1);
									}
								} else if (ChannelFactory.isChannelNeedReBuild(channel)) {
									RabbitQueueDeclare.logger.warn("mqchannel is closed,queue is " + queueKey + ",");
									consumer.setChannel(ChannelFactory.getChannel(consumer.getRegion()));
									consumer.start();
								} else if (consumerCountEnable) {
									String queueName = consumer.getQueueName();
									try {
										long consumerCount = channel.consumerCount(queueName);
										// A channel with zero broker consumers is treated as a
										// lost subscription: the consumer is restarted, on a new
										// channel first if the old one needs rebuilding.
										if (consumerCount == 0L) {
											RabbitQueueDeclare.logger.warn(queueName + " consumerCount=0,restart consumer now");
											if (ChannelFactory.isChannelNeedReBuild(channel)) {
												RabbitQueueDeclare.logger.warn("mqchannel is closed,queue is " + queueKey + ",");
												consumer.setChannel(ChannelFactory.getChannel(consumer.getRegion()));
											}
											consumer.start();
										}
									} catch (IOException e1) {
										RabbitQueueDeclare.logger.error(queueName + " consumerCountError:", e1);
									}
								}
							}
						});
					} catch (Exception e) {
						// Errors are caught per run so that the timer thread keeps running.
						RabbitQueueDeclare.logger.error("consumer mqchannel error ", e);
					}
				}
			}, 300000L, 60000L);
		}

		channels = new ConcurrentHashMap();
	}
}
