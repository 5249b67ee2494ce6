/*
 * Settles one RabbitMQ delivery by ack, requeue or drop, and only the first of these calls takes
 * effect. The message id is the delivery tag as decimal text, so "42" becomes tag 42. With autoAck
 * only the outcome is recorded, because the broker has already settled the message.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageAcker;

public class RabbitAcker implements MessageAcker {
	private Channel channel;
	private boolean autoAck;
	/**
	 * Counts settle calls; any value above zero means the delivery has been settled or a settle
	 * was attempted.
	 */
	private int visitStatus = 0;
	private int ackStatus = 0;
	private RabbitConsumer.AckedCallBack ackedCallback;

	public RabbitAcker(Channel channel, boolean autoAck) {
		this.channel = channel;
		this.autoAck = autoAck;
	}

	protected void setAckedCallBack(RabbitConsumer.AckedCallBack ackedCallback) {
		this.ackedCallback = ackedCallback;
	}

	public boolean hasDone() {
		return visitStatus > 0;
	}

	@Override
	public synchronized void ack(String messageId) {
		// Post-increment: the first call sees 0 and goes on, while every later ack, deny or
		// discard returns without touching the channel.
		if (visitStatus++ > 0) {
			return;
		}
		this.ackStatus = 1;
		if (!this.autoAck) {
			long deliveryTag = toTag(messageId);
			try {
				this.channel.basicAck(deliveryTag, false);
				if (ackedCallback != null) {
					ackedCallback.call();
				}

			} catch (IOException e) {
				throw new KDException(BosErrorCode.rabbitmqException, "can't ack the message " + deliveryTag, e);
			}
		}
	}

	private long toTag(String messageId) {
		return Long.parseLong(messageId);
	}

	@Override
	public synchronized void deny(String messageId) {
		if (visitStatus++ > 0) {
			return;
		}
		this.ackStatus = 2;
		if (!this.autoAck) {
			long deliveryTag = toTag(messageId);
			try {
				// The 0.5 s pause comes before the reject with requeue, so each deny holds the
				// calling thread and delays the message's return to the queue.
				LockSupport.parkNanos( 500 * 1000000);
				this.channel.basicReject(deliveryTag, true);
			} catch (IOException e) {
				throw new KDException(BosErrorCode.rabbitmqException, "can't deny the message " + deliveryTag, e);
			}

		}

	}

	@Override
	public synchronized void discard(String messageId) {

		if (visitStatus++ > 0) {
			return;
		}
		this.ackStatus = 3;
		if (!this.autoAck) {
			long deliveryTag = toTag(messageId);
			try {
				// With requeue false the broker drops the message, or dead-letters it if the queue
				// is set up for that.
				this.channel.basicReject(deliveryTag, false);
			} catch (IOException e) {
				throw new KDException(BosErrorCode.rabbitmqException, "can't discard the message " + deliveryTag, e);
			}

		}

	}

	public boolean isDenied() {
		return this.ackStatus == 2;
	}

	public boolean isAcked() {
		return this.ackStatus == 1;
	}

	public boolean isDiscarded() {
		return this.ackStatus == 3;
	}
}
