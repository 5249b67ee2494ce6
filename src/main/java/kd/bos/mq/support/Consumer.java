/*
 * Contract for a queue consumer. Start, stop, setting concurrency and the started check must be
 * implemented. The defaults give concurrency 1, an empty region, queue "default", no auto-ack and
 * a maximum queue length of 1000000.
 */
package kd.bos.mq.support;

import java.util.Date;

import kd.bos.mq.MessageConsumer;

public interface Consumer {

	int DEFAULT_QUEUE_MAXlENGTH = 1000000;

	default MessageConsumer getMessageConsumer() {
		return null;
	}

	void start();

	void $$stop();

	void setConcurrency(int c);

	default int getConcurrency() {
		return 1;
	}

	boolean isStarted();

	default Date getStartAt() {
		// The default returns a new current time on each call rather than a fixed start time.
		return new Date();
	}

	default String getRegion() {
		return "";
	}

	default String getQueueName() {
		return "default";
	}

	default boolean isAutoAck() {
		return false;
	}
	
	default int getMaxQueueLength() {
		return DEFAULT_QUEUE_MAXlENGTH;
	}

}
