/*
 * Callback given to a consumer so it can settle a delivered message by consumer tag: acknowledge,
 * deny or discard it.
 */
package kd.bos.mq;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface MessageAcker {
	public void ack(String consumerTag);
	public void deny(String consumerTag);
	public void discard(String consumerTag);
}
