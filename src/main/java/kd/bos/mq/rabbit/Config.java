/*
 * Reads two boolean JVM system properties that switch publisher channel reuse and parallel
 * consumption.
 */
package kd.bos.mq.rabbit;

public class Config {

	/**
	 * 生产者复用mqchannel
	*/
	public static boolean reusePublisherChannel() {
		return !Boolean.getBoolean("mq.publisher.channel.reuse.disable");
	}

	/**
	 * 禁用并行消费
	 */
	public static boolean disableParallelConsume() {
		return Boolean.getBoolean("mq.parallel.disable");
	}

}
