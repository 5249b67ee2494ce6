/*
 * Creates JMS Queue objects and caches them by vhost-qualified name. The cache is static and
 * shared by every instance, while the session used to create queues is an instance field.
 * setSession must therefore be called before queueDeclare or getDestination. Once a name is
 * cached, later calls return that same Queue whatever session is set. getConsumer builds a
 * JMSConsumer from the queue and consumer definitions but doesn't start it.
 */
package kd.bos.mq.jms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;

/**
 * jms 队列声明
 *
 */
public class JMSQueueDeclare implements QueueDeclare {
	private static ConcurrentHashMap<String, Queue> queues = new ConcurrentHashMap<String, Queue>();

	private Session session;

	@Override
	public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
		String finalQueueName = JMSSessionFactory.getVHostQueueName(region, queueRealName);
		queues.computeIfAbsent(finalQueueName, (key) -> {
			try {
				return session.createQueue(key);
			} catch (JMSException e) {
				// If createQueue fails, the exception leaves computeIfAbsent and no entry is
				// stored, so the next call tries again.
				throw new KDException(BosErrorCode.jmsmqException, "declare queue error:", e);
			}
		});

	}

	@Override
	public Consumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef, MessageConsumer mc) {
		int concurrency = QueueManager.getConcurrency(consumerDef);
		// Concurrency comes from QueueManager, and the queue length cap comes from the queue
		// definition.
		JMSConsumer consumer = new JMSConsumer(region, queueName, consumerDef.isAutoAck(), concurrency, mc, queueDef.getMaxQueueLength());
		return consumer;
	}

	public Queue getDestination(String region, String queueRealName) {
		String finalQueueName = JMSSessionFactory.getVHostQueueName(region, queueRealName);
		// On a cache miss the queue is declared first, so the get below finds the entry just
		// stored.
		if(!queues.containsKey(finalQueueName)) {
			queueDeclare(region, queueRealName, true, null);
		}
		return queues.get(finalQueueName);
	}
	
	public Queue getDestination(String finalQueueName) {
		// The name is used exactly as given, so it must already include any vhost qualification.
		return queues.computeIfAbsent(finalQueueName, (key) -> {
			try {
				return session.createQueue(key);
			} catch (JMSException e) {
				throw new KDException(BosErrorCode.jmsmqException, "declare queue error:", e);
			}
		});
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
