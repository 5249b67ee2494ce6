/*
 * Settles one received JMS message once: the first of ack, deny or discard records its outcome and
 * acts, and later calls do nothing. With client acknowledgement, ack and discard both acknowledge
 * the message while deny recovers the session for redelivery; with autoAck these broker calls are
 * skipped.
 */
package kd.bos.mq.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.support.AckedCallBack;
import kd.bos.mq.support.MessageCommonAcker;

public class JMSAcker implements MessageCommonAcker {
	private boolean autoAck;
	private AckedCallBack ackedCallback;
	/**
	 * Counts settle attempts; above 0 means already handled. It is bumped before the broker call,
	 * so a failed acknowledge still counts as done.
	 */
	private int visitStatus = 0;
	/**
	 * 0 unset, 1 acked, 2 denied, 3 discarded.
	 */
	private int ackStatus = 0;
	private Session session;
	private Message message;

	public JMSAcker(Session session, Message message, boolean autoAck) {
		this.session = session;
		this.message = message;
		this.autoAck = autoAck;
	}

	public int getAckStatus() {
		return ackStatus;
	}

	public void setAckStatus(int ackStatus) {
		this.ackStatus = ackStatus;
	}

	@Override
	public boolean hasDone() {
		return visitStatus > 0;
	}

	@Override
	public void ack(String messageId) {
		if (visitStatus++ > 0) { // 已处理过，直接返回
			return;
		}
		setAckStatus(1);
		// 非自动应答模式，需手动应答
		if (!this.autoAck) {
			try {
				this.message.acknowledge();
			} catch (JMSException e) {
				throw new KDException(BosErrorCode.jmsmqException, "can't ack the message " + messageId, e);
			}
		}
		// Only ack runs the callback; deny and discard do not.
		if (ackedCallback != null) {
			ackedCallback.call();
		}
	}

	@Override
	public void deny(String messageId) {
		if (visitStatus++ > 0)
			return;
		setAckStatus(2);
		if (!this.autoAck) {
			try {
				// 恢复会话，未确认的消息会被重新投递
				session.recover();
			} catch (JMSException e) {
				throw new KDException(BosErrorCode.jmsmqException, "can't recover the message " + messageId, e);
			}
		}
	}

	@Override
	public void discard(String messageId) {
		if (visitStatus++ > 0)
			return;
		setAckStatus(3);
		if (!this.autoAck) {
			try {
				// 同ack一样的处理
				this.message.acknowledge();
			} catch (JMSException e) {
				throw new KDException(BosErrorCode.jmsmqException, "can't discard the message " + messageId, e);
			}
		}
	}

	@Override
	public boolean isDenied() {
		return (ackStatus == 2);
	}

	@Override
	public void setAckedCallBack(AckedCallBack ackedCallback) {
		this.ackedCallback = ackedCallback;
	}

	@Override
	public boolean isAcked() {
		return (ackStatus == 1);
	}

	@Override
	public boolean isDiscarded() {
		return (ackStatus == 3);
	}
}
