/*
 * Gives each thread its own publishing channel per region, kept in a thread-local map. getChannel
 * reuses the cached channel until ChannelFactory reports that it needs rebuilding, then replaces
 * it with a new one from ChannelFactory.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class PublisherChannels {

	private static ThreadLocal<CloseableChannels> local = new ThreadLocal<CloseableChannels>() {
		@Override
		protected CloseableChannels initialValue() {
			return new CloseableChannels();
		}
	};

	public static Channel getChannel(String region) {
		CloseableChannels channelContainter = local.get();
		Channel channel = channelContainter.get(region);
		if (ChannelFactory.isChannelNeedReBuild(channel)) {
			Channel c = null;
			// Makes up to two attempts, 300 ms apart, because createChannel can return null. If
			// both attempts give null, the call logs and throws instead of returning null.
			for (int i = 0; i < 2; i++) {
				c = ChannelFactory.getChannel(region);
				if (c != null) {
					channelContainter.put(region, c);
					break;
				}
				LockSupport.parkNanos(300 * 1000 * 1000);
			}

			if (c == null) {
				ExceptionLogger.log("get mqchannel  is null");
				throw new KDException(BosErrorCode.mqException, "get mqchannel  is null");
			}
			

		}

		return channelContainter.get(region);
	}

	private static class CloseableChannels implements Closeable {
		/**
		 * Maps region to channel; it is used only by its owning thread, so a plain HashMap is
		 * enough.
		 */
		private Map<String, Channel> channels = new HashMap<>(2);

		@Override
		public void close() throws IOException {
			channels.forEach((k, v) -> {
				try {
					if (v.isOpen()) {
						v.close();
					}
				} catch (Exception e) {
					ExceptionLogger.log("mqchannel close error", e);
				}
			});
		}

		public void put(String key, Channel c) {
			channels.put(key, c);
		}

		public Channel get(String key) {
			return channels.get(key);
		}

		public boolean containsKey(String key) {
			return channels.containsKey(key);
		}
	}
}
