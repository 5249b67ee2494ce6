/*
 * Creates, checks and deletes Kafka topics through one lazily built AdminClient shared by all
 * callers. createTopic and deleteTopic first call initAdminClient, which builds the client from
 * the first KafkaInfo it is given; later calls reuse that client even when they pass other info.
 * Creation is skipped when the autocreate property is false or the topic already exists. It is
 * throttled by a semaphore and tried up to three times, waiting up to 30 seconds per attempt.
 */
package kd.bos.mq.kafka;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.kafka.KafkaInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.KafkaFuture;

public class KafkaMQTopicUtil {
	private static final Log LOGGER = LogFactory.getLog(KafkaMQTopicUtil.class);

	private static volatile AdminClient ADMIN_CLIENT;

	private static final Object LOCKER = new Object();
	/**
	 * Caps how many createTopics requests are submitted at once. The permit count comes from a
	 * system property and defaults to 2.
	 */
	private static Semaphore SEMAPHORE_CREATETOPIC;
	
	static {
		String permits=System.getProperty("mq.kafka.admin.create.topic.semaphore.permits", "2");
		SEMAPHORE_CREATETOPIC=new Semaphore(Integer.parseInt(permits));
	}

	private KafkaMQTopicUtil() {

	}

	/**
	 * Returns true without creating anything when autocreate is disabled, and true when the topic
	 * can already be described. Otherwise it returns whether any creation attempt reported
	 * completion.
	 */
	static boolean createTopic(KafkaInfo kafkaInfo, String topicName, int numPartitions) {
		String createTopicEnbale = System.getProperty("mq.kafka.topic.autocreate.enable", "true");
		boolean createTopicFlag = Boolean.parseBoolean(createTopicEnbale);
		if (!createTopicFlag) {
			return true;
		}
		initAdminClient(kafkaInfo);
		if (isTopicExist(topicName)) {
			return true;
		}
		AtomicBoolean atomicBoolean = new AtomicBoolean(false);
		// One replica for a single host, two when the host string lists several comma-separated
		// brokers; "a:9092,b:9092" gives 2.
		short replicationFactor = 1;
		if (kafkaInfo.getHost().split(",").length > 1) {
			replicationFactor = 2;
		}
		int maxTryTimes = 3;
		int tryTimes = 0;
		for (; tryTimes < maxTryTimes; tryTimes++) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			boolean acquired = false;
			try {
				SEMAPHORE_CREATETOPIC.acquire();
				acquired = true;
				CreateTopicsResult result = ADMIN_CLIENT
						.createTopics(Collections.singleton(new NewTopic(topicName, numPartitions, replicationFactor)));
				Map<String, KafkaFuture<Void>> values = result.values();
				// The callback sets the flag on completion whether or not the future failed, so
				// any completed attempt ends the retry loop. Failures are only logged.
				values.forEach((name, future) -> future.whenComplete((action, throwable) -> {
					if (throwable != null) {
						LOGGER.error("error when KafkaMQTopicUtil createTopic:{},errorMessage:{}", topicName,
								throwable.getMessage());
					}

					atomicBoolean.set(true);
					countDownLatch.countDown();
				}));
			} catch (InterruptedException e) {
				LOGGER.error("semaphore InterruptedException");
			}finally {
				// Only a permit that was taken is released; an interrupted acquire took none.
				if (acquired) {
					// The permit is returned once the request has been submitted, not when it
					// completes. It therefore limits concurrent submissions rather than creations
					// still in flight.
					SEMAPHORE_CREATETOPIC.release();
				}
			}
			
			try {
				// On timeout the flag is still false, so the loop makes another attempt.
				boolean isAwait=countDownLatch.await(30,TimeUnit.SECONDS);
				if(isAwait) {
					LOGGER.info("finish createTopic in 30 seconds");
				}else {
					LOGGER.info("finish createTopic more than 30 seconds");
				}
				
			} catch (InterruptedException e) {
				LOGGER.error("countDownLatch InterruptedException");
			}
			
			if (atomicBoolean.get()) {
				break;
			}
		}
		// tryTimes counts the attempts made before the successful one: 0 when the first attempt
		// completes, 1 after one retry, 3 when all attempts time out.
		if (tryTimes != 0) {
			LOGGER.info("error when KafkaMQTopicUtil createTopic:" + topicName + ",tryTimes=" + tryTimes);
		}
		return atomicBoolean.get();
	}

	/**
	 * Any failed description, including an unknown topic, reads as "does not exist". The admin
	 * client must already have been built by createTopic or deleteTopic.
	 */
	static boolean isTopicExist(String topicName) {
		try {
			DescribeTopicsResult describeTopicsResult = ADMIN_CLIENT.describeTopics(Collections.singletonList(topicName));
			describeTopicsResult.all().get();
			return true;
		} catch (ExecutionException | InterruptedException e) {
			return false;
		}
	}

	/**
	 * Deletes the topic and waits at most 30 seconds for the broker to confirm.
	 */
	static void deleteTopic(KafkaInfo kafkaInfo, String topicName)
			throws InterruptedException, ExecutionException, TimeoutException {
		initAdminClient(kafkaInfo);
		ADMIN_CLIENT.deleteTopics(Collections.singleton(topicName)).all().get(30, TimeUnit.SECONDS);
		LOGGER.info("delete topic success!,topic=" + topicName);
	}

	/**
	 * Double-checked locking on the volatile field means concurrent first calls still create a
	 * single client.
	 */
	private static void initAdminClient(KafkaInfo kafkaInfo) {
		if (ADMIN_CLIENT == null) {
			synchronized (LOCKER) {
				if (ADMIN_CLIENT == null) {
					Properties properties = KafkaConfig.getAdminConfig(kafkaInfo);
					ADMIN_CLIENT = AdminClient.create(properties);
				}
			}
		}
	}
}
