/*
 * Reacts to main-group changes for an app by draining and then stopping or replacing its message
 * consumers. When production nodes are eliminated, an instance that does not deploy the app only
 * sets a cross-node publish-wait flag. The main-node instance disables publishing, waits for the
 * app's queues to empty, and stops their consumers. When a gray node becomes production, it waits
 * for consumers on the standard queues to leave and starts matching standard-queue consumers. It
 * then switches publishing, releases other nodes' wait, drains and deletes the gray queues, and
 * stops their consumers. Both paths share the polling helper waitForConsumeFinish and the
 * comma-separated app id match.
 */
package kd.bos.mq.init;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.instance.MainGroupChangeListener;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.threads.ThreadPools;

public class MQAppGroupListener implements MainGroupChangeListener {

	@Override
	public void productionToEliminateNode(String appId, String appGroup) {

		// The sequence is handed to ThreadPools.executeOnce under a fixed task name rather than
		// run inline in the callback.
		ThreadPools.executeOnce("productionToEliminateNode", () -> {

			// An instance for which ConsumerSupport.isNeedDeploy is false only records that it
			// must wait for publishing, and it touches no publishers or consumers.
			boolean isAccrossNode = !ConsumerSupport.isNeedDeploy(appId);
			if (isAccrossNode) {// 处于非主节点的实例，停止部署设置其标识
				ConsumerSupport.setNeedWaitPublishForAccrossNode(appId);
				return;
			}

			// 处于主节点的实例，第一步关闭发送信息，第二步监听消费，消费完成后关闭消费信道
			PublisherSupport.$$disablePublishMessage(appId);

			Map<String, Object> consumers = QueueManager.getConsumers();
			// The values are copied into a mutable list because waitForConsumeFinish removes
			// entries from the list it receives.
			List<Object> noFinished = new ArrayList<>(consumers.values());
			// Only consumers whose queue drained are returned; consumers still holding messages
			// when the wait limit is reached keep running.
			List<Consumer> needStopConsumers = waitForConsumeFinish(noFinished, appId);
			for (Consumer needStopConsumer : needStopConsumers) {
				needStopConsumer.$$stop();
			}
			MQGrayManager.releaseResource();

		});
	}

	/**
	 * 灰度节点到生产：为当前应用的灰度队列启动对应标准队列的消费者，切换消息发布，
	 * 等待灰度队列消费完成后删除灰度队列并停止其消费者。
	 */
	@Override
	public void grayToProductionNode(String appId, String appGroup) {

		ThreadPools.executeOnce("grayToProductionNode", () -> {

			// Holds, keyed by gray queue name, the first started consumer found for each queue
			// deployed to appId; the wait loop fills it, and the later steps register standard
			// consumers from it and drain it.
			Map<String, Consumer> consumersWithAppGroup = new ConcurrentHashMap<>(32);
			// Maps a gray queue name to its standard queue name.
			Map<String, String> queueNameMap = QueueManager.getQueueNameMap();

			Map<String, Object> consumers = QueueManager.getConsumers();
			List<Object> allConsumer = new ArrayList<>(consumers.values());
			Map<String, String> queueAppMap = QueueManager.getQueueAppMap();

			// 等待标准队列上的老消费者全部退出，超过最大等待次数则不再等待，继续升级
			int times = 0;
			// The loop ends when ConsumerSupport reports the old consumers finished, when no
			// standard queue still has a consumer, or when the pass count exceeds
			// mq.upgrade.wait.oldqueuetofinish.
			while (!ConsumerSupport.isOldStandrandConsumerFinished(appId, appGroup)) {

				boolean hasConsumer = false;
				int size = allConsumer.size();
				// Iterating from the end lets remove(i) drop an entry without skipping the next
				// one.
				for (int i = size - 1; i >= 0; i--) {

					Consumer consumer = (Consumer) allConsumer.get(i);
					String region = consumer.getRegion();
					String queueName = consumer.getQueueName();
					String queueAppIds = queueAppMap.get(queueName);
					// Consumers whose queue is not mapped to appId, or that are not started, are
					// dropped so later passes skip them.
					if (!isDeployCurrentApp(queueAppIds, appId) || !consumer.isStarted()) {
						allConsumer.remove(i);
						continue;
					}
					consumersWithAppGroup.putIfAbsent(queueName, consumer);

					String standardQueueName = queueNameMap.get(queueName);
					try {
						MQGrayManager mqGrayManager = MQGrayManager.get(region);
						long consumerCount = mqGrayManager.consumerCount(region, standardQueueName);
						// A failed count query leaves hasConsumer unchanged for that queue, so it
						// does not keep the loop waiting.
						if (consumerCount > 0) {
							hasConsumer = true;
						}
					} catch (Exception e) {
						ExceptionLogger
								.warn("query queue consumers error when gray to production,queue name: "
										+ standardQueueName, e);
					}

				}

				// If allConsumer has become empty, hasConsumer stays false and the old consumers
				// are marked finished at once.
				if (!hasConsumer) {
					ConsumerSupport.setOldStandrandConsumerFinished(appId, appGroup);
					break;
				}

				LockSupport.parkNanos(1000000000);
				// times++ compares the old value, so with the default 300 the break comes when
				// times was 301, after 302 one-second pauses, about five minutes.
				if (times++ > Integer.getInteger("mq.upgrade.wait.oldqueuetofinish", 300).intValue()) {
					break;
				}
			}

			// 启动标准队列
			Iterator<Map.Entry<String, Consumer>> it = consumersWithAppGroup.entrySet().iterator();
			// Each new standard consumer copies the gray consumer's ack mode, concurrency, message
			// handler and maximum queue length.
			while (it.hasNext()) {

				Map.Entry<String, Consumer> next = it.next();
				String queueNameWithAppGroup = next.getKey();
				Consumer consumer = next.getValue();

				String region = consumer.getRegion();
				try {

					// 将正常的队列定义转换为灰度中的标准队列定义
					String standardQueueName = queueNameMap.get(queueNameWithAppGroup);
					QueueManager.putQueueDefForGray(standardQueueName,
							QueueManager.getQueueDefWithRealQueueName(region, queueNameWithAppGroup));

					MQGrayManager mqGrayManager = MQGrayManager.get(region);
					Consumer registerConsumer = mqGrayManager.registerConsumer(region, standardQueueName,
							consumer.isAutoAck(), consumer.getConcurrency(), consumer.getMessageConsumer(),
							consumer.getMaxQueueLength());

					// 将标准队列的消费者放入  QueueManager
					QueueManager.putConsumerForGray(standardQueueName, registerConsumer);
				} catch (Exception e) {
					// A failure is logged and the loop moves on, so that queue gets no standard
					// consumer while publishing is still switched below.
					ExceptionLogger.warn("start standard queue error when gray to production", e);
				}

			}

			// 切换消息发布
			PublisherSupport.$$changePublishMessage(appId);
			// 多节点环境，通知其他实例开启消息发布
			ConsumerSupport.setFreeWaitPublishForAccrossNode(appId);

			// 等待老队列消费完成，并停止消费
			List<Consumer> needDelete = waitForConsumeFinish(new ArrayList<>(consumersWithAppGroup.values()), appId);

			// 删除原有队列
			for (Consumer consumer : needDelete) {
				// The queue is deleted before its consumer stops; if deleteQueue throws, $$stop is
				// skipped and the failure is only logged.
				String region = consumer.getRegion();
				String queueName = consumer.getQueueName();
				try {
					MQGrayManager mqGrayManager = MQGrayManager.get(region);
					mqGrayManager.deleteQueue(region, consumer.getQueueName());
					consumer.$$stop();
				} catch (Exception e) {
					ExceptionLogger.warn("queue delete exception when gray to product, queue name: " + queueName, e);
				}
			}

			MQGrayManager.releaseResource();

		});
	}

	/**
	 * 等待消息消费完成
	 */
	private List<Consumer> waitForConsumeFinish(List<Object> consumers, String appId) {

		// Each pass discards consumers that are not for appId or not started, and moves consumers
		// whose queue reports zero messages into the result. Consumers with pending messages stay
		// in the caller's list, which this method mutates, for the next one-second pass.
		Map<String, String> queueAppMap = QueueManager.getQueueAppMap();
		List<Consumer> needStopConsumers = new ArrayList<>(16);
		int times = 0;
		do {
			int size = consumers.size();
			for (int i = size - 1; i >= 0; i--) {
				Consumer consumer = (Consumer) consumers.get(i);

				String region = consumer.getRegion();
				String queueName = consumer.getQueueName();

				String queueAppIds = queueAppMap.get(queueName);
				try {
					if (isDeployCurrentApp(queueAppIds, appId) && consumer.isStarted()) {
						MQGrayManager mqGrayManager = MQGrayManager.get(region);
						long messageCount = mqGrayManager.messageCount(region, queueName);
						if (messageCount != 0) {
							continue;
						}
						consumers.remove(i);
						needStopConsumers.add(consumer);
					} else {
						consumers.remove(i);
					}
				} catch (Exception e) {
					// When the count query throws, the consumer stays in the list and is retried
					// on the next pass.
					ExceptionLogger.warn("error when channel.basicCancel, queue: " + queueName, e);
				}
			}

			// An empty input returns an empty list after one pass, without sleeping.
			if (consumers.size() == 0) {
				break;
			}

			try {
				// An interrupt only ends this pause early; the loop keeps counting passes.
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {

			}
			// The same limit as the upgrade wait applies: with the default 300, at most 302
			// pauses.
			if (times++ > Integer.getInteger("mq.upgrade.wait.oldqueuetofinish", 300).intValue()) {
				break;
			}
		} while (true);

		return needStopConsumers;
	}

	/**
	 * The exact value must appear in the split list: "a,b" matches "b", but "a, b" does not,
	 * because the space is kept. A null list matches nothing.
	 */
	private boolean isDeployCurrentApp(String queueAppIds, String grayAppId) {
		if (queueAppIds == null) {
			return false;
		}
		String[] appIds = queueAppIds.split(",");
		for (String appId : appIds) {
			if (grayAppId.equals(appId)) {
				return true;
			}
		}
		return false;
	}

}
