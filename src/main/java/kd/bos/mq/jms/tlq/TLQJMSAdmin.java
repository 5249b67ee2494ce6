/*
 * Implements JMSAdmin for TLQ with fixed results: no queue panel (null), zero consumers, zero
 * messages, and a queue delete that does nothing.
 */
package kd.bos.mq.jms.tlq;

import kd.bos.mq.jms.JMSAdmin;
import kd.bos.mq.jms.JMSInfo;
import kd.bos.mq.support.monitor.vo.QueuePanel;

/**
 * @description: TLQ admin stub
 */
public class TLQJMSAdmin implements JMSAdmin {
	@Override
	public QueuePanel getQueueInfo(final JMSInfo jmsInfo, final String filterQueueName) throws Exception {
		// Callers reading the panel get null here and must handle it.
		return null;
	}

	@Override
	public long getConsumerCountSize(final JMSInfo jmsInfo, final String realQueueName) throws Exception {
		return 0L;
	}

	@Override
	public long getQueueMessageSize(final JMSInfo jmsInfo, final String realQueueName) throws Exception {
		return 0L;
	}

	@Override
	public void deleteQueue(final JMSInfo jmsInfo, final String realQueueName) throws Exception {

	}
}
