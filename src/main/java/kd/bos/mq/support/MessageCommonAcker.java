package kd.bos.mq.support;

import kd.bos.mq.MessageAcker;

/**
 * An acker that exposes its own outcome, so callers can tell whether an ack already happened.
 */
public interface MessageCommonAcker extends MessageAcker {
	/**
	 * @return 消息是否已被Ack，不会响应多次Ack
	 */
	boolean hasDone();

	/**
	 * 手动确认是不允许Deny，默认会设置请求Deny
	 * @return 消息是否被要求Deny
	 */
	boolean isDenied();

	/**
	 * 补偿时添加ack成功回调
	 */
	void setAckedCallBack(AckedCallBack ackedCallBack);

	/**
	 * 是否被手动降级为丢弃
	 */
	boolean isDiscarded();

	/**
	 * 是否被确认成功
	 */
	boolean isAcked();
}
