/*
 * Creates RabbitMQ channels for a region and, for leak tracking, keeps the creation stack trace of
 * each live channel. getChannel opens a channel on the region's connection and records it in
 * channelStack. A daemon timer removes closed channels from that map; when the map grows past a
 * threshold, the timer logs how many open channels share each stack. isChannelNeedReBuild is the
 * shared test callers run before they reuse a cached channel.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;

import org.apache.log4j.Logger;

public class ChannelFactory {

	private static Logger logger = Logger.getLogger(ChannelFactory.class);
	private static final String CHANNEL_TRACE_NAME = "ChannelFactory";

	/**
	 * Counts the times createChannel returned null; read through getChannnelNullCount.
	 */
	private static AtomicInteger channelNullCount = new AtomicInteger(0);

	private static Map<Channel, String> channelStack = new ConcurrentHashMap<>(2);

	/**
	 * Threshold for the leak report, 1500 by default from mq.livingchannel.recoresize; after the
	 * first report the timer lowers it to 200.
	 */
	private static int recoredSize = Integer.getInteger("mq.livingchannel.recoresize", 1500);

	public static boolean isChannelLivingMonitor() {
		return "true".equals(System.getProperty("mq.channe.live.monitor", "true"));
	}

	private static void removeClosedChannel() {
		Set<Channel> remove = new HashSet<>(1);
		channelStack.forEach((k, v) -> {
			if (!k.isOpen()) {
				remove.add(k);
			}
		});
		remove.forEach(k -> {
			channelStack.remove(k);
		});
	}

	static {
		// A daemon timer, so it does not keep the JVM running; the first run is after 5 minutes,
		// then it runs every 20 seconds.
		Timer timer = new Timer("mqchannelmonitor-clean", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {

					if (!isChannelLivingMonitor()) {
						return;
					}
					removeClosedChannel();
					if (channelStack.size() > recoredSize) {
						Map<String, AtomicInteger> stacksMap = getStackMaps();
						// Clearing after the snapshot restarts tracking, so each report covers
						// only channels recorded since the last one.
						channelStack.clear();
						recoredSize = 200;
						int count = 0;
						StringBuilder sb = new StringBuilder();
						for (Map.Entry<String, AtomicInteger> entry : stacksMap.entrySet()) {
							sb.append("[count]").append(entry.getValue().get());
							sb.append("[stack]").append(entry.getKey());

							// Stacks are logged in batches of 21: count runs from 0 to 20, and the
							// entry seen while count is 20 triggers the log.
							if (count++ >= 20) {
								logger.error("mqchannels maybe leaked, detail: " + sb);
								sb.setLength(0);
								count=0;
							}
						}
						if(count>0) {
							logger.error("mqchannels maybe leaked, detail: " + sb);
						}
					}
				} catch (Exception e) {
					// Exceptions are swallowed so that run never throws; a throwing task would
					// cancel the timer.
					return;
				}

			}

		}, 5 * 60 * 1000, 20 * 1000L);

	}

	private static Map<String, AtomicInteger> getStackMaps() {
		Map<String, AtomicInteger> stacksMap = new HashMap<>(16);

		channelStack.forEach((k, v) -> {
			AtomicInteger count = stacksMap.computeIfAbsent(v, s -> new AtomicInteger(0));
			count.incrementAndGet();
		});
		return stacksMap;
	}

	public static Channel getChannel(String region) {
		try (TraceSpan span = Tracer.create(CHANNEL_TRACE_NAME, "getChannel", true)) {
			span.addTag("region", region);

			Connection con = RabbitmqFactory.getConnectionByRegion(region);
			Channel ch = con.createChannel();

			if (ch == null) {
				channelNullCount.incrementAndGet();
			} else if (isChannelLivingMonitor() && channelStack.size() < 3000) {
				channelStack.computeIfAbsent(ch,
						k -> ExceptionUtils.getExceptionStackTraceMessage(new Exception()));
			}
			return ch;
		} catch (IOException e) {
			logger.error("can't create mqChannel", e);
			throw new KDException(BosErrorCode.rabbitmqException, "can't create channel", e);
		}
	}
	
	public static String getRegionServerKey(String region){
		String serverKey = "mq.server."+region;
		String server = System.getProperty(serverKey);
		if(server!=null) {
			return serverKey;
		}else {
			return "mq.server";
		}
	}

	/**
	 * A channel needs rebuilding when it is null, when it is closed, or when its connection is
	 * closed. A stale channel is closed quietly here, so callers only have to swap in a new one.
	 */
	public static boolean isChannelNeedReBuild(Channel channel) {
		boolean needRebuild = channel == null || !channel.isOpen() || !channel.getConnection().isOpen();
		if (needRebuild && channel != null) {
			try {
				channel.close();
			} catch (Exception e) {
			}
		}
		return needRebuild;

	}

	public static int getChannnelNullCount() {
		return channelNullCount.get();
	}

}
