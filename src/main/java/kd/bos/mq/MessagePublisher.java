/*
 * Publishing contract for bytes, strings or objects, with variants that add a partition key, a
 * delay time, or publishing inside a database transaction under a routing key; close ends the
 * publisher.
 */
package kd.bos.mq;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface MessagePublisher {
	void publish(byte[] message);

	void publish(String message);

	void publish(Object message);

	void publish(Object message, String partitionKey);

	void publishInDbTranscation(String routKey, Object message);

    void publishInDbTranscation(String routKey, Object message, String partitionKey);
	
	void publishDelay(Object message, int time);
	
	void publishDelay(Object message, int time, String partitionKey);

	@SdkInternal
	void $$publishConfirm(byte[] message);
	void publishInDbTranscation(Object message);

	void publishDelayInDbTranscation(Object message, int time);
	
	void close();
}
