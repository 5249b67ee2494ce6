/*
 * Sets up messaging once at startup from UsageConfig. It loads per-queue app-id overrides from a
 * system property and can verify broker connectivity with a probe publish to the demo queue. It
 * then registers every configured queue with QueueManager, marked as deployed here or not. After
 * that it starts broadcasting, elects a master per app for sequential queues, registers the
 * group-change listener, and sets inited. deployConfig must be loaded before initRegion reads it.
 * sequentialQueueMap is filled by initQueue and read by initSequentialQueueElect.
 */
package kd.bos.mq.init;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.instance.AppGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.config.RegionDef;
import kd.bos.mq.config.UsageConfig;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.QueueMetaManager;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

public class MQInit {
	private final static Log logger = LogFactory.getLog("stdot");
	/**
	 * This is set only after every region, the broadcast service, the electors and the listener
	 * are set up; waitForMQFinishInit polls it.
	 */
	private final static AtomicBoolean inited = new AtomicBoolean(false);
	/**
	 * Maps "region.queue" to an app id that overrides the queue's configured one.
	 */
	private final static Map<String, String> deployConfig = new HashMap<>(8);

	private static final String CHECK_CONNECTED = "check connected";
	private static final String MQ_CHECK_CONNECTION_ENABLE = "mq.check.connection.enable";
	private static final String DEMO_REGION = "demo";
	private static final String DEMO_QUEUE = "demo_queue";

	public static void init() {
		UsageConfig config = UsageConfig.get();
		// Returning here leaves inited false, so waitForMQFinishInit keeps polling for any
		// non-demo region.
		if (config == null || config.getRegions() == null) {
			return;
		}
		initConfigQueueDeploy();
		checkConnected(config);
		//先判断config的connect,然后才初始化队列
		for (RegionDef region : config.getRegions()) {
			// A region that fails is logged, and the remaining regions are still initialized.
			try {
				initRegion(region);
			} catch (Exception t) {
				logger.error("init mq for region " + region + " error", t);
			}
		}
		BroadcastService.start();
		initSequentialQueueElect();
		AppGroup.registGroupListener(new MQAppGroupListener());
		inited.set(true);
		QueueMetaManager.startQueueMetaManage();
	}

	private static void checkConnected(UsageConfig config) {

		// When isMC is true, the connectivity probe is skipped entirely.
		String isMCString = SystemProperties.getWithEnv("isMC");
		if ("true".equalsIgnoreCase(isMCString)) {
			return;
		}
		//检测链接前,将demo_queue放入缓存中(结构区)
		initCheckConnectionQueue(config);

		//区分用户请求,这里创建request上下文,mq之后调用
		RequestContext requestContextCurrent = RequestContext.get();
		try {
			//由于publish与上下文关联,这里必须创建上下文
			createTempMqRequestContext();
			//检测链接,默认超时30次 * 1秒
			//根据 QueueManager中的queueMQTypes获取
			String mqType = QueueManager.getMQType(DEMO_REGION);
			//非pigeon才走检测
			boolean check = Boolean.parseBoolean(System.getProperty(MQ_CHECK_CONNECTION_ENABLE, "true")) && mqType != null && !mqType.equals("pigeon");
			// The probe runs only if mq.check.connection.enable is true (the default), the demo
			// region's MQ type is known and not pigeon, and consumers are initialized.
			if (check && !ConfigForInitConsumer.isNotInitConsumer()) {
				// With the defaults, 30 failures each followed by a one-second pause lead to
				// shutdown after about 30 seconds.
				int maxRetries = Integer.getInteger("mq.check.connection.max", 30);
				int retryCount = 0;
				boolean connected = false;
				//达到最大重试次数结束循环,或者是成功链接
				while (retryCount < maxRetries && !connected) {
					MessagePublisher publisher = null;
					try {
						publisher = MQFactory.get().createSimplePublisher(DEMO_REGION, DEMO_QUEUE);
						publisher.publish(CHECK_CONNECTED);
						// 只要不异常就算连接成功
						connected = true;
					} catch (Exception e) {
						// 失败后等待1秒再重试
						LockSupport.parkNanos(1000 * 1000 * 1000);
						//计数超过次数,则退出服务
						retryCount++;
						logger.error("MQ service connection failed {} times! Up to {} times will shutdown down：",
								retryCount, maxRetries, e);
					} finally {
						// The publisher is closed on every attempt, whether the publish succeeded
						// or failed.
						if (publisher != null) {
							publisher.close();
						}
					}
				}

				// 超过最大重试次数仍未连接,就退出
				if (!connected) {
					logger.error("MQ service checkConnected fail , will shutdown now.");
					// Waits two seconds, then ends the JVM with status -1.
					LockSupport.parkNanos(2 * 1000 * 1000 * 1000);
					System.exit(-1);
				}
			}
		} finally {
			// Restores the caller's context, so the temporary MQ context does not stay current for
			// later startup code.
			RequestContext.set(requestContextCurrent);
		}
	}

	/**
	 * 将检测连接用的队列加入QueueManager
	 */
	private static void initCheckConnectionQueue(UsageConfig config) {
		// Only the first region named demo is searched; if it lacks demo_queue, nothing is added.
		// The queue is added with isCurrentApp false.
		for (RegionDef region : config.getRegions()) {
			if (DEMO_REGION.equals(region.getName())) {
				for (QueueDef queue : region.getQueues()) {
					if (DEMO_QUEUE.equals(queue.getName())) {
						QueueManager.add(region.getName(), queue, false);
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * 创建一个request上下文,供当次使用
	 */
	private static void createTempMqRequestContext() {
		RequestContext rc = RequestContext.create(true);
		rc.setUserAgent("MQ");
	}

	public static void  waitForMQFinishInit(String region) {
		// The demo region never waits, since checkConnected publishes to it before inited is set;
		// other regions poll every 100 ms.
		while (!DEMO_REGION.equals(region) && !inited.get()) {
			LockSupport.parkNanos(100 * 1000 * 1000);
		}
	}

	private static void initRegion(RegionDef region) {
		String name = region.getName();
		if (region.getQueues() == null) {
			return;
		}
		StringBuilder logStringBuilder = new StringBuilder();
		String regionAppid = region.getAppid();
		for (QueueDef queue : region.getQueues()) {
			try {
				String queueAppid = queue.getAppid();
				//队列未配置appid时使用region的appid
				if (queueAppid == null && regionAppid != null) {
					queue.setAppid(regionAppid);
					queueAppid = regionAppid;
				}
				String value = deployConfig.get(name + "." + queue.getName());
				if (StringUtils.isNotEmpty(value)) {
					queue.setAppid(value);
					queueAppid = value;
				}

				if (queueAppid != null) {
					initQueue(name, queue, isNeedDeploy(queueAppid));
				} else {
					// A queue with no app id from any source is treated as deployed on this
					// instance.
					initQueue(name, queue, true);
				}
			} catch (Exception t) {
				// Per-queue failures are gathered into one error log line for the region.
				logStringBuilder.append(t.getMessage()).append(",").append("queue=").append(queue.getName()).append("\n");
			}
		}
		if (logStringBuilder.length() > 0) {//有错误信息再输出日志
			logger.error("initRegion error,region=" + region + "," + logStringBuilder);
		}
	}

	private static boolean isNeedDeploy(String appid) {
		return ConsumerSupport.isNeedDeploy(appid);
	}
	
	/**
	 * Maps an app id, or "*" when the queue has none, to its sequential queue names and each
	 * queue's region.
	 */
	private static Map<String, Map<String, String>> sequentialQueueMap = new ConcurrentHashMap<String, Map<String, String>>(8);
	
	private static void initQueue(String region, QueueDef queueDef, boolean isCurrentApp) {
		QueueManager.add(region, queueDef, isCurrentApp);
		// Only sequential queues deployed on this instance get recorded for election.
		if (isCurrentApp && queueDef.isSequential()) {
			
			String appid = queueDef.getAppid();
			if (appid == null) {
				appid = "*";
			}
			Map<String, String> sequentialQueue2regionMap = sequentialQueueMap.computeIfAbsent(appid, k->new HashMap<String, String>(2));
			sequentialQueue2regionMap.put(queueDef.getName(), region);//key为名称,对应所在的region
		}
	}
	
	/**
	 * 顺序队列是主节点消费者
	 */
	private static void initSequentialQueueElect() {
		
		// Without consumer initialization, no electors are created.
		if (ConfigForInitConsumer.isNotInitConsumer()) {
			return;
		}
		
		if (!sequentialQueueMap.isEmpty()) {
			sequentialQueueMap.forEach((appid, sequentialQueue2regionMap) -> {
				if (!isNeedDeploy(appid)) {
					return;
				}
				if (sequentialQueue2regionMap.isEmpty()) {
					return;
				}
				// One elector is created per app id, and the optional mq.debug.queue.tag is part
				// of its name.
				Elector elector = ElectFactory.getElector("SequentialQueueElect_" + appid + "_" + System.getProperty("mq.debug.queue.tag", ""));
				//将QueueManager中的LazyInitConsumers中的对象变成start
				elector.registerListener(new ElectorListener() {

					@Override
					public void notifyLostMaster() {
						sequentialQueue2regionMap.forEach((sequentialQueueName, region) -> {
							Consumer conumer = QueueManager.getLazyInitConsumer(region, sequentialQueueName);//找到后被关闭
							// Losing mastership stops each sequential queue's lazy consumer, so
							// these queues are consumed only on the elected master.
							conumer.$$stop();
						});
					}

					@Override
					public void notifyMaster() {
						sequentialQueue2regionMap.forEach((sequentialQueueName, region) -> {
							Consumer consumer = QueueManager.getLazyInitConsumer(region, sequentialQueueName);
							//RabbitConsumer表示rabbitMQ
							if (consumer instanceof RabbitConsumer) {
								RabbitConsumer rabbitConsumer = (RabbitConsumer) consumer;
								// A RabbitMQ consumer gets a fresh channel from ChannelFactory
								// when its current one needs rebuilding, before it starts.
								if (ChannelFactory.isChannelNeedReBuild(rabbitConsumer.getChannel())) {
									rabbitConsumer.setChannel(ChannelFactory.getChannel(region));
								}
							}
							consumer.start();
						});
					}
				});
				elector.start();
			});
		}
	}

	private static void initConfigQueueDeploy() {
		//从参数配置中获取
		String config = System.getProperty("mq.consumer.deployAppIds.config");
		if (StringUtils.isNotEmpty(config)) {
			try {
				Properties prop = new Properties();
				StringReader stringReader = new StringReader(config);
				prop.load(stringReader);
				Set<Map.Entry<Object, Object>> entrySet = prop.entrySet();
				Iterator<Map.Entry<Object, Object>> it = entrySet.iterator();
				while (it.hasNext()) {
					Map.Entry<Object, Object> next = it.next();
					String values = next.getValue().toString();
					String key = next.getKey().toString();
					// putIfAbsent keeps the first value loaded for a key.
					deployConfig.putIfAbsent(key, values);
				}
			} catch (IOException e) {
				// A load failure is logged, and no override from the failed load is kept.
				logger.error("load config error,config key: mq.consumer.deployAppIds.config", e);
			}

		}
	}

}
