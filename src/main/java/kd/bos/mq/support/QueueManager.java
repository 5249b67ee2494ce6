/*
 * Holds process-wide static registries of queue definitions, started and deferred consumers,
 * gray-group mappings and broker types, keyed mostly by real queue name. add and addWithAppidTags
 * resolve a real name, store the definition and pass it to initQueueConsumers, which builds the
 * single allowed consumer through initConsumer now or on a one-thread pool once initialization is
 * allowed. Lazy or sequential queues keep their consumer unstarted in deLayConsumers until a
 * placeholder from getLazyInitConsumer has been started. getMQType resolves and caches the broker
 * type that both declareIfNeed and initConsumer use to pick a QueueDeclare, and updateConsumer
 * restarts a running consumer with new concurrency.
 */
package kd.bos.mq.support;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConfigKeys;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.failover.FailoverMoveTaskFactory;
import kd.bos.mq.failover.FailoverQueueManager;
import kd.bos.mq.pigeon.PigeonConsumer;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.partition.BroadcastConsumer;
import kd.bos.mq.support.partition.BroadcastConsumerWrapper;
import kd.bos.mq.support.partition.QueueMetaManager;
import kd.bos.mq.support.partition.ZKQueueManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class QueueManager {
	
	private final static Log logger = LogFactory.getLog(QueueManager.class);
	
	/**
	 * Real queue name to definition; add overwrites an entry, while the _$define and gray methods
	 * keep the first one.
	 */
	private static ConcurrentHashMap<String, QueueDef> queueDefs = new ConcurrentHashMap<>();

	/**
	 * Key is region and definition name joined without a separator. A gray node with an appid gets
	 * its gray app group here; a null result stores nothing, so the lookup is repeated on the next
	 * add.
	 */
	private static ConcurrentHashMap<String, String> queueGroup = new ConcurrentHashMap<>();
	
	/**
	 * Names already declared to the broker; declareIfNeed returns early for these.
	 */
	private static ConcurrentHashMap<String,Boolean> queueDeclared = new ConcurrentHashMap<>();

	/**
	 * Written by declareIfNeed alongside queueDeclared, only when failover is enabled.
	 */
	private static ConcurrentHashMap<String,Boolean> failoverQueueDeclared = new ConcurrentHashMap<>();
	
	/**
	 * When set, appended to every standard name: region "r", definition "q", tag "t" gives
	 * "r.q.t".
	 */
	private static String queueTag = System.getProperty("mq.debug.queue.tag");
	
	/**
	 * Values are either a Consumer or a reflectively built fake consumer, hence Object;
	 * updateConsumer acts only on the Consumer ones.
	 */
	private static Map<String, Object> consumers = new ConcurrentHashMap<>();
	
	/**
	 * Created but unstarted consumers of lazy or sequential queues, keyed by getRealQueueName of
	 * the definition name.
	 */
	private static Map<String, Consumer> deLayConsumers = new ConcurrentHashMap<>();
	
	/**
	 * Placeholders handed out while consumers are disabled; if one has been started, initConsumer
	 * starts the real consumer at once.
	 */
	private static Map<String, NoneInitDelayConsumer> noneInitDeLayConsumers = new ConcurrentHashMap<>();
	
	/**
	 * Region to broker type, plus a "mq.server" entry for the global fallback.
	 */
	private static Map<String,String> mqTypeMap = new ConcurrentHashMap<>();
	
	/**
	 * Holds the single-thread pool for deferred consumer start, created once under this class
	 * name.
	 */
	private static Map<String, ThreadPool> poolMap = new ConcurrentHashMap<>();

	/**
	 * Gray queue name to the main-group name it shadows.
	 */
	private static Map<String, String> queueNameMap = new ConcurrentHashMap<>(128);

	/**
	 * Real queue name to owning appid; the first appid recorded wins.
	 */
	private static Map<String,String> queueAppMap = new ConcurrentHashMap<>(128);


	/**
	 * Cap and fallback for the x-max-length queue argument.
	 */
	public static final int DEFAULT_QUEUE_MAXlENGTH = 1000000;

	/**
	 * Used when a consumer declares concurrency -1 and no configuration overrides it.
	 */
	public static final int DEFAULT_CONSUMER_CONCURRENCY = 1;

	/**
	 * Relies on queueGroup having been filled by add. Example without a tag: region "r",
	 * definition "q", group "g" gives main "r.q" and returns "r.q.g", recording "r.q.g" to "r.q"
	 * in queueNameMap.
	 */
	public static String getRealQueueName(String region, String queueDefName) {
		String mainGroupName = getStandardQueueName( region,  queueDefName);
		String group = QueueManager.queueGroup.get(region + queueDefName);
		if (group != null) {
			queueDefName = getGroupQueueName(queueDefName, group);
			String grayName = getStandardQueueName(region, queueDefName);
			queueNameMap.putIfAbsent(grayName, mainGroupName);
			return grayName;
		}
		return mainGroupName;
	}

	public static String getGroupQueueName(String queueDefName, String appGroup) {
		return queueDefName + "." + appGroup;
	}

	protected static String getStandardQueueName(String region, String queueDefName) {
		return region + "." + (queueTag == null ? queueDefName : queueDefName + "." + queueTag);
	}

	/**
	 * Appid "a", region "r", definition "q" gives "a.r.q", with any group or tag suffix kept.
	 */
	public static String getRealQueueNameWithAppid(String region, String queueDefName, String appid) {
		return appid+"."+getRealQueueName(region, queueDefName);
	}

	/**
	 * Registers the definition only if the name is free and starts no consumer.
	 */
	public static void _$defineQueue(String region, QueueDef queueDef,String appid) {
		String queueName=getRealQueueNameWithAppid(region,queueDef.getName(),appid);
		queueDefs.putIfAbsent(queueName, queueDef);
	}
	
	public static void _$defineQueue(String queueName, QueueDef queueDef) {
		queueDefs.putIfAbsent(queueName, queueDef);
	}

	public static boolean queueHasDefine(String queueName) {
		return queueDefs.containsKey(queueName);
	}

	public static void add(String region, QueueDef queueDef) {
		add(region, queueDef, true);
	}

	/**
	 * The group must be computed before the real name is resolved, otherwise a gray node would
	 * store the definition under the main-group name.
	 */
	public static void add(String region, QueueDef queueDef, boolean initConsumer) {
		queueGroup.computeIfAbsent(region+queueDef.getName(), k-> {
			String appid = queueDef.getAppid();
			if(appid != null && AppGroup.isCurrentGrayNode())
				return AppGroup.getCurrentGrayAppGroup(queueDef.getAppid());
			return null;
		});
		String queueName = getRealQueueName(region, queueDef.getName());
		queueDefs.put(queueName, queueDef);
		if(initConsumer) {
			initQueueConsumers(region, queueName, queueDef);
		}
	}
	
	/**
	 * Each configured appid gets its own copy of the definition under an appid-prefixed name, with
	 * the appid filled in only when the definition had none; a missing appId list raises a
	 * configuration error.
	 */
	public static void addWithAppidTags(String region, QueueDef queueDef) {
		String[] appids = Instance.getAppIds();

		if (appids == null) {
			throw new KDException(BosErrorCode.configNotFound, new Object[] { String.format(
					Resources.getString("没有配置appIds,%s", "QueueManager_0", "bos-mq", new Object[0]),
					System.getProperty("appName")) });
		}

		String _queueName;
		for (String appid : appids) {
			QueueDef newQueueDef = cloneQueueDef(queueDef);
			if(StringUtils.isEmpty(newQueueDef.getAppid())) {
				newQueueDef.setAppid(appid);
			}
			_queueName = getRealQueueNameWithAppid(region, newQueueDef.getName(),appid);
			queueDefs.put(_queueName, newQueueDef);
			initQueueConsumers(region, _queueName, newQueueDef);
		}
	}

	/* 复制传入的队列定义，生成属性值一致的新QueueDef
	 * 
	 * @param queueDef 队列Def定义接口
	 * 
	 * @return 新的对列Def*/
	private static QueueDef cloneQueueDef(QueueDef queueDef) {
		QueueDef newQueueDef = new QueueDef();
		newQueueDef.setName(queueDef.getName());
		newQueueDef.setTransactional(queueDef.isTransactional());
		newQueueDef.setDuration(queueDef.isDuration());
		newQueueDef.setMaxQueueLength(queueDef.getMaxQueueLength());
		newQueueDef.setAppid(queueDef.getAppid());
		newQueueDef.setLazyInit(queueDef.isLazyInit());
		newQueueDef.setSequential(queueDef.isSequential());
		newQueueDef.setConsumers(queueDef.getConsumers());
		newQueueDef.setPartition(queueDef.isPartition());
		return newQueueDef;
	}

	public static QueueDef getQueueDefWithQueueDefNameAndAppid(String region,String queueDefName,String appid) {
		return queueDefs.get(getRealQueueNameWithAppid(region, queueDefName, appid));
	}

	/**
	 * Resolves through getRealQueueName, so on a gray node this returns the gray-group definition.
	 */
	public static QueueDef get(String region, String queueDefName) {
		return queueDefs.get(getRealQueueName(region, queueDefName));
	}
	
	public static QueueDef getQueueDefWithRealQueueName(String region, String queueRealName) {
		return queueDefs.get(queueRealName);
	}
	
	/**
	 * A length of zero, a negative length or one above 1000000 becomes 1000000, while 500 stays
	 * 500. The definition must already be registered under queueRealName, since its durability
	 * flag is read. After the first declaration, later calls for the same name return before
	 * reaching the broker.
	 */
	public static void declareIfNeed(Channel channel, String region, String queueRealName, int maxQueueLength) {
		Map<String, Object> args = new HashMap<>();
		if(maxQueueLength>0&&maxQueueLength<=DEFAULT_QUEUE_MAXlENGTH) {
			args.put("x-max-length", maxQueueLength);
		}else {
			maxQueueLength = DEFAULT_QUEUE_MAXlENGTH;
		}
		args.put("x-max-length", maxQueueLength);
		if(Boolean.TRUE.equals(queueDeclared.get(queueRealName))) {
			return;
		}
		QueueDef def = queueDefs.get(queueRealName);
		QueueDeclare queueDeclarer = QueueDeclare.get(getMQType(region));
		queueDeclarer.queueDeclare(region, queueRealName, def.isDuration(), args);
		queueDeclared.putIfAbsent(queueRealName,true);
		
		if(FailoverConfig.MQ_FAILOVER_ENABLE) {
			failoverQueueDeclared.putIfAbsent(queueRealName,true);
		}
	}
	
	/**
	 * 如果队列已存在/且对应的消费者也都创建了，就可以直接返回。
	 */
	private static Set<String> loggedQueues=new HashSet<>();
	/**
	 * Starts from the transport in the property "mq.queue.consumer.broadcast.type" (default
	 * "http") and switches to "mq" when the zookeeper metadata store already lists an mq consumer.
	 * It returns early when the broadcast is valid and queue metadata exists, forces "http" for
	 * synchronous broadcasts, then finds the BroadcastConsumer extension by that transport name.
	 */
	public static void broadcastConsumerIfNeed(String region, QueueDef originDef,String queueRealName,String appId) {
        String broadType = System.getProperty("mq.queue.consumer.broadcast.type", "http");
        // 广播时候判断走mq还是http
        String consumerMetaStoreType = QueueMetaManager.getConsumerMetaStoreType();
        if(consumerMetaStoreType.equals("zookeeper")) {
            if(ZKQueueManager.existMqConsumer(queueRealName)) {
                broadType = "mq";
            }
        }
		if(BroadcastConsumerWrapper.validBroadcast(queueRealName)&&ZKQueueManager.existQueueMeta(region,originDef.getName(),appId)) {
			// Set.add is true only the first time, so the started message is logged once per
			// queue.
			if(loggedQueues.add(queueRealName)) {
				logger.info("queue:["+queueRealName+"] all node consumer started");
			}
			return;
		}
		
		// 需要同步广播时使用http
		if(BroadcastConsumerWrapper.needBroadcastSync(queueRealName)) {
			broadType = "http";
		}
		BroadcastConsumer broadcastConsumer = ExtensionFactory.getExtensionFacotry(BroadcastConsumer.class).getExtension(broadType);
		broadcastConsumer.broadRegisterConsumer(region, originDef.getName(),queueRealName, appId);
	}

	/**
	 * Returns quietly when the region is disabled or consumers must not be initialized, leaving
	 * the definition stored by the caller. Only the first consumer definition is used. The
	 * deferred path polls once a second and logs failures, whereas the direct path lets
	 * KDException reach the caller.
	 */
	private static void initQueueConsumers(String region, String queueName, QueueDef queueDef) {
		if(!ConfigForInitConsumer.isConsumerRegionEnable(region)) {
			return;
		}
		List<ConsumerDef> consumers = queueDef.getConsumers();
		if (consumers != null && !consumers.isEmpty()) {
			ConsumerDef consumer = consumers.get(0);
			// 对于不能进行初始化的，只初始队列定义，不用初始化consumer
			if(ConfigForInitConsumer.isNotInitConsumer()) {
				return;
			}
			if (ConfigForInitConsumer.needWaitingInitConsumer()) {
				ThreadPool pool = poolMap.computeIfAbsent(QueueManager.class.getName()
						, k -> ThreadPools.newFixedThreadPool("Mq-InitConsumer", 1));
				
				pool.execute(() -> {
					while (ConfigForInitConsumer.needWaitingInitConsumer()) {
						// 等待1s
						LockSupport.parkNanos(1 * 1000000000l);
					}
					try {
						initConsumer(region, queueName, queueDef, consumer);
					}catch(Exception e) {
						logger.warn("Not deploy mq for  queue " + region + "/" + queueName + " ," + e.getMessage(), e);
					}
				});
			} else {
				initConsumer(region, queueName, queueDef, consumer);
			}
			// Consumers after the first are never built, only reported.
			for (int i = 1; i < consumers.size(); i++) {
				logger.warn("mq.usage consumer " + consumers.get(i).getClassName() + " ignored. only one cunsumer allowed.");
			}
			return;
		}
		logger.error("mq.usage config consumers is empty for " + region + "/" + queueDef.getName());
	}

	/**
	 * Double-checked on the consumers map; the class lock serializes all consumer creation, so a
	 * queue name gets at most one consumer.
	 */
	private static void initConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef) {
		String clazz = consumerDef.getClassName();
		if (consumers.containsKey(queueName)) {
			return;
		}
		synchronized (QueueManager.class) {
			if (consumers.containsKey(queueName)) {
				return;
			}
			try {
				// 记录队列属主
				String appId = queueDef.getAppid();
				if(appId != null) {
					queueAppMap.putIfAbsent(queueName, appId);
				}

				String mqType = QueueManager.getMQType(region);
				// 轻量化部署或配置了fakemq时，初始化fake消费者
				MessageConsumer mc = (MessageConsumer) Class.forName(clazz).newInstance();
				MessageConsumer mcWrapper = new MessageConsumerWrapper(mc);
				if (Instance.isLightWeightDeploy() || "fakemq".equals(mqType)) {
					// 实例化fake消费调用类
					Constructor<?> constructor = Class.forName("kd.bos.fake.mq.RabbitConsumerFake")
							.getConstructor(
									new Class[] { String.class, String.class, boolean.class,
											int.class, MessageConsumer.class, int.class });
					// Arguments follow the looked-up constructor: region, queue name, autoAck,
					// resolved concurrency, wrapper, maximum queue length.
					Object consumer = constructor.newInstance(
							new Object[] { region, queueName, consumerDef.isAutoAck(),
									QueueManager.getConcurrency(consumerDef), mcWrapper, queueDef.getMaxQueueLength()});
					consumers.put(queueName, consumer);
				} else {
					// 如果是其它工业级mq，则进行初始化
					QueueDeclare queueDeclarer = QueueDeclare.get(mqType);

					Consumer consumer = queueDeclarer.getConsumer(region, queueName, queueDef, consumerDef, mcWrapper);
					consumers.put(queueName, consumer);
					// Failover registration follows start, so only started queues are registered.
					if (!queueDef.isLazyInit() && !queueDef.isSequential()) {
						consumer.start();
						if(FailoverConfig.MQ_FAILOVER_ENABLE) {
							//用户开启之后才注册
							FailoverQueueManager.registerQueueName(region, queueName);
							// 故障转移队列转移注册任务
							FailoverMoveTaskFactory.registerTask(region, queueName);
						}
					} else {
						// Keyed by the definition name rather than queueName, matching the key
						// getLazyInitConsumer computes from the same region and name.
						String realQueueName = getRealQueueName(region, queueDef.getName());
						deLayConsumers.put(realQueueName, consumer);
						NoneInitDelayConsumer noneInitDeLayConsumer = noneInitDeLayConsumers.get(realQueueName);
						if (noneInitDeLayConsumer != null && noneInitDeLayConsumer.isStarted()) {
							consumer.start();
							if(FailoverConfig.MQ_FAILOVER_ENABLE) {
								//用户开启之后才注册
								FailoverQueueManager.registerQueueName(region, queueName);
								// 故障转移队列转移注册任务
								FailoverMoveTaskFactory.registerTask(region, queueName);
							}
						}
					}
				}

                // 在这里注册消费者
                try{
                    if(QueueMetaManager.getConsumerMetaStoreType().equals("zookeeper")) {
                        // A failed zookeeper registration is logged and does not undo the consumer
                        // created above.
                        ZKQueueManager.registDynamicMqConsumer(queueDef.isPartition(), queueName);
                    }
                }catch(Exception e){
                    logger.warn("registryMqConsumer fail for queue {}", e, queueName);
                }
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException
					| SecurityException | IllegalArgumentException | InvocationTargetException | Error e) {
				// Reflection failures and Errors become KDException; other runtime exceptions from
				// getConsumer or start propagate unchanged.
				throw new KDException(e, BosErrorCode.mqException,
						new Object[] { "Can't init consumer by class " + clazz });
			}
		}
	}

	/**
	 * Read-only views that still reflect later registrations.
	 */
	public static Map<String, Object> getConsumers() {
		return Collections.unmodifiableMap(consumers);
	}

	public static Map<String,String> getQueueNameMap(){
		return Collections.unmodifiableMap(queueNameMap);
	}

	public static Map<String,QueueDef> getAllQueueDefs(){
		return Collections.unmodifiableMap(queueDefs);
	}
	
	public static Map<String,String> getQueueAppMap(){
		return Collections.unmodifiableMap(queueAppMap);
	}

	/**
	 * With consumers enabled this returns the stored lazy consumer, which is null until
	 * initConsumer has run. Otherwise it returns one placeholder per real name, whose started
	 * state initConsumer checks later.
	 */
	public static Consumer getLazyInitConsumer(String region, String queueName) {
		String realQueueName = getRealQueueName(region, queueName);
		if(ConfigForInitConsumer.isConsumerEnable()) {
			return deLayConsumers.get(realQueueName);
		} else {
			NoneInitDelayConsumer noneInitDelayConsumer = noneInitDeLayConsumers.computeIfAbsent(realQueueName, (k)-> new NoneInitDelayConsumer(realQueueName));
			return noneInitDelayConsumer;
		}
	}
	/**
	 * Only -1 triggers the lookup of "mq.consumer.concurrency" (default 1); every other value,
	 * zero included, is returned as declared.
	 */
	public static int getConcurrency(ConsumerDef consumerDef) {
		int concurrency = consumerDef.getConcurrency();
		if(concurrency == -1) {
			concurrency = ConfigurationUtil.getInteger("mq.consumer.concurrency", DEFAULT_CONSUMER_CONCURRENCY);
		}
		return concurrency;
	}
	
	/**
	 * Passing -1 leaves the concurrency setting alone but still restarts a running consumer.
	 */
	public static void resetConsumer(String realQueueName) {
		updateConsumer(realQueueName,-1);
	}

	/**
	 * Only a positive value changes the setting, and an unstarted consumer just keeps the new
	 * setting. Otherwise it is stopped and reconfigured, and start runs in finally, so it is
	 * restarted even if stopping or fetching a channel throws.
	 */
	protected static void updateConsumer(String realQueueName, Integer concurrency) {
		Object o = consumers.get(realQueueName);
		if(o instanceof Consumer) {
			Consumer consumer = (Consumer) o;
			int oldConcurrency = consumer.getConcurrency();
			if(concurrency>0) {
				consumer.setConcurrency(concurrency);
			}
			if(!consumer.isStarted()) {
				return;
			}
			try {
				consumer.$$stop();
				if(o instanceof RabbitConsumer) {
					RabbitConsumer rc=(RabbitConsumer) consumer;
					// A stopped Rabbit consumer gets a new channel for its region before
					// restarting.
					rc.setChannel(ChannelFactory.getChannel(rc.getRegion()));
				}else if(o instanceof PigeonConsumer) {
					// Old 2 and new 5 give a difference of 3, added to both the concurrency and
					// the waiting counters.
					int diff = concurrency - oldConcurrency;
					PigeonConsumer pigeonConsumer = (PigeonConsumer)o;
					AtomicInteger concurrencyAtomicInteger = PigeonConsumerManager.getConcurrency(pigeonConsumer.getQueueName());
					// 按并发数差值同步调整并发计数和等待计数
					if(concurrencyAtomicInteger != null) {
						// Both counters change under the counter's own lock, so code that locks
						// the same object sees them move together.
						synchronized (concurrencyAtomicInteger) {
							concurrencyAtomicInteger.addAndGet(diff);
							PigeonConsumerManager.getWaiting(pigeonConsumer.getQueueName()).addAndGet(diff);
						}
					}
				}
			} finally {
				consumer.start();
			}
		}
	}

    /**
     * Returns when the appid needs no deployment, and throws if the base definition is not
     * registered under its real name. An already started consumer only gets its zookeeper
     * registration redone when it is cached as failed or missing; otherwise a partitioned copy is
     * defined and added, which builds the consumer.
     */
    public static void registryConsumerByAppId(String region,String originQueueName,String appId){
        if(!ConsumerSupport.isNeedDeploy(appId)){
            return;
        }
        String originRealName = QueueManager.getRealQueueName(region,originQueueName);
        QueueDef queueDef = queueDefs.get(originRealName);
        if(queueDef==null) {
        	throw new KDException(BosErrorCode.mqException, new Object[] { "dynamicRegistryConsumer fail: queue " + originRealName +" has not define or do not support dynamic"});
        }
		// Origin "q" with appId "a" gives "q.a"; an empty appId keeps "q".
		String queueNameWithAppId = StringUtils.isNotEmpty(appId)? originQueueName + "." + appId : originQueueName ;
        String realQueueName = QueueManager.getRealQueueName(region, queueNameWithAppId);
        Object o = consumers.get(realQueueName);
        if(o instanceof Consumer && ((Consumer)o).isStarted()) {
            // consumer已经启动，zk中不存在或注册失败过时，再注册一遍
            if(QueueMetaManager.getConsumerMetaStoreType().equals("zookeeper")) {
            	if(ZKQueueManager.registryConsumerFailCache.contains(realQueueName) 
                		|| !ZKQueueManager.existMqConsumer(realQueueName, true)) {
                	ZKQueueManager.registDynamicMqConsumer(true, realQueueName);
                }
            }
        } else {
            QueueDef queueDefNew = redefineQueueDef(queueDef, appId, queueNameWithAppId);
            // 动态消费者，add()中会初始化consumer
            QueueManager.add(region, queueDefNew);
        }
    }

    /**
     * Serializes and parses the source so the copy shares no object with it, then overrides appid
     * and name and forces partitioning on; a serialization failure becomes KDException.
     */
    public static QueueDef redefineQueueDef(QueueDef source, String appId, String queueNameWithAppId){
        QueueDef queueDefNew;
        try {
            String str = JSONUtils.toString(source, false);
            queueDefNew = JSONUtils.cast(str, QueueDef.class);
        }catch (IOException e){
            throw new KDException(e, BosErrorCode.mqException, new Object[] { "copy queueDef fail" +e.getMessage()});
        }
        queueDefNew.setAppid(appId);
        queueDefNew.setName(queueNameWithAppId);
        queueDefNew.setPartition(true);
        return queueDefNew;
    }
	
	/**
	 * putIfAbsent keeps any consumer or definition already registered under that name.
	 */
	public static void putConsumerForGray(String queueName, Consumer consumer) {
		consumers.putIfAbsent(queueName, consumer);
	}
	
	public static void putQueueDefForGray(String queueName, QueueDef queueDef) {
		queueDefs.putIfAbsent(queueName, queueDef);
	}
	
	/**
	 * A region-specific "mq.server.<region>" property is parsed as properties text and must
	 * contain "type". Without it the global "mq.server" value is used and cached under the key
	 * "mq.server", so later calls for that region hit the cache at the fallback lookup. The result
	 * is trimmed, for example "kafka " becomes "kafka", and any JMS provider name is reported as
	 * "jms".
	 */
	public static String getMQType(String region) {
		String type = mqTypeMap.get(region);
		if(type != null) {
			return type;
		}
		String serverKey = "mq.server." + region;
		String server = System.getProperty(serverKey);
		try {
			if (server != null) {
				Properties prop = new Properties();
				StringReader reader = new StringReader(server);
				prop.load(reader);
				type = Objects.requireNonNull(prop.getProperty("type"),"type can't be empty.");
			}else {
				type = mqTypeMap.get("mq.server");
				if (type != null) {
					return type;
				}
				server = System.getProperty("mq.server");
				if (server == null) {
					throw new KDException(BosErrorCode.mqServerConfiguration,
							new Object[] { "mq server not config for " + server });
				}
				Properties prop = new Properties();
				StringReader reader = new StringReader(server);
				prop.load(reader);
				type = Objects.requireNonNull(prop.getProperty("type"),"QueueManager.getMQType() type can't be empty.");
				// Redirects the cache write below to the global key.
				region = "mq.server";
			}
		} catch (IOException e) {
			logger.error("get mq type exception", e);
		}
		type = type!=null?type.trim():null;
		if(Arrays.asList(ConfigKeys.JMS_PROVIDERS).contains(type)) {
			type = "jms";
		}
		mqTypeMap.put(region, type);
		return type;
	}
	
	public static Map<String,String> getMqTypeMap(){
		return Collections.unmodifiableMap(mqTypeMap);
	}
	
}
