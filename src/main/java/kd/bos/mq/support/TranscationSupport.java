/*
 * Keeps a per-route table of MQ transaction ids and a table of consumed message ids, plus a
 * distributed cache for retry counts and rollback markers, all behind one lazily created
 * singleton. Every table method calls initIfNeed first, so the backing table exists before any dao
 * read or write. Retry counts and rollback markers use the same cache under different key
 * prefixes. The static methods decide from system properties, the current tenant and a
 * process-wide force flag whether the long-transaction delay queue strategy applies.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.dtx.XidInfo;
import kd.bos.dtx.dao.DTXDao;
import kd.bos.dtx.dao.SyncDTXDao;
import kd.bos.dtx.dao.SyncRetryDTXDao;
import kd.bos.dtx.model.RetryInfo;
import kd.bos.util.StringUtils;

public class TranscationSupport {
	
	/**
	 * Stores transaction id records; assigned in the constructor, while consumedDao holds
	 * consumed-message records.
	 */
	private DTXDao<XidInfo> dao;
	private DTXDao<RetryInfo> consumedDao = new SyncRetryDTXDao();
	private final static String OPE_CODE = "MQ";
	private DistributeSessionlessCache cache;
	/**
	 * Keys are account id, route key and dao class name joined together; only the presence of a
	 * key matters, the value is always true.
	 */
	private Map<String,Boolean> initedRouteMap = new ConcurrentHashMap<>(8);
	
	
	private final static String PREKEY = "rollback_mq_xid_";
	
	private final static String MQPREKEY="mq_tx_id";
	
	//配置项 是否开启长事务策略队列
	private static final String MQ_LONG_TX_DELAY_QUEUE_STRATEGY_ENABLE = "mq.tx.delay.queue.strategy.enable";
	//配置项 具体租户 开启长事务策略队列(仅部分租户，不配置为全部开启)
	private static final String MQ_LONG_TX_DELAY_QUEUE_STRATEGY_ENABLE_TENANT = "mq.tx.delay.queue.strategy.enable.tenant";
	//最大尝试次数
	public static final int MAX_RETRY_TIMES = 14;
	//消费者延时最小级数
	public static final int CONSUMER_DELAY_MIN_LEVEL = 3;
	//不触发消费者延时的级数
	public static final int NOT_FIRE_CONSUMER_LATER_DELAY_LEVEL = -1;
	
	//本地方法 强制生效长事务策略队列
	private static boolean FORCE_FIRE_LONG_TX_STRATEGY = false;
	
	/**
	 * The holder class is initialised on the first instance() call, so the singleton and its cache
	 * are created lazily and only once.
	 */
	private static class TranscationSupportHolder{
		
		private static TranscationSupport support = new TranscationSupport();
		
	}
	
	public static TranscationSupport instance() {
		return TranscationSupportHolder.support;
	}
	
	
	private TranscationSupport() {
		dao = new SyncDTXDao();
		// The cache named "mqRetryCount" serves both the try counters and the rollback markers,
		// kept apart by MQPREKEY and PREKEY.
		cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mqRetryCount", new DistributeCacheHAPolicy(true, true));
		
	}
	
	/**
	 * Example: enable property unset (true), tenant list "t1,t2", current tenant t3 gives false;
	 * tenant t1 gives true; an empty list or no current tenant passes the tenant check.
	 */
	public static boolean longTxDelayStrategyEnable() {
		boolean enableDelayStrategy = Boolean.parseBoolean(System.getProperty(MQ_LONG_TX_DELAY_QUEUE_STRATEGY_ENABLE, "true"));
		boolean tenantActive = false;
		RequestContext requestContext = RequestContext.get();
		String tenantId = null;
		if(requestContext!=null) {
			tenantId = RequestContext.get().getTenantId();
		}
		String tenantIdConfig = System.getProperty(MQ_LONG_TX_DELAY_QUEUE_STRATEGY_ENABLE_TENANT, "");
		if(!StringUtils.isEmpty(tenantId) && !StringUtils.isEmpty(tenantIdConfig)) {
			String[] tenantIds = tenantIdConfig.split(",");
			if(tenantIds.length>0) {
				for(String t:tenantIds) {
					if(tenantId.equals(t)) {
						tenantActive = true;
						break;
					}
				}
			}
		}else {
			tenantActive = true;
		}
		boolean active = enableDelayStrategy && tenantActive;
		// The force flag wins even when the enable property is "false".
		return FORCE_FIRE_LONG_TX_STRATEGY || active;
	}
	
	/**
	 * 本地方法 强制生效长事务策略队列
	 */
	public static void fireTxDelayStrategy() {
		FORCE_FIRE_LONG_TX_STRATEGY = true;
	}
	
	/**
	 * 本地方法 强制取消长事务策略队列
	 */
	public static void crushOutTxDelayStrategy() {
		FORCE_FIRE_LONG_TX_STRATEGY = false;
	}
	
	private void initIfNeed(String routeKey,DTXDao<?> dao) {
		// Without a request context one is created here, because the account id is part of the
		// cache key.
		String mapKey=RequestContext.getOrCreate().getAccountId()+routeKey+dao.getClass().getName();
		if(initedRouteMap.containsKey(mapKey)) {
			return;
		}
		// Only the fast-path check runs outside the lock; a second thread that passed it still
		// asks the database and finds the table, so no table is created twice.
		synchronized (initedRouteMap) {
			boolean existTable = DB.exitsTable(DBRoute.of(routeKey), dao.getTableName());
			if (!existTable) {
				try {
					// The table is created in a new transaction, ended in the finally block, so
					// the DDL stays apart from the caller's transaction.
					TX.beginNew();
					dao.createTable(routeKey);
				} finally {
					TX.end();
				}
			}
			initedRouteMap.put(mapKey, true);
		}
		
	}
	
	public void insert(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		dao.insert(new XidInfo(xid, OPE_CODE), routeKey);
	}
	
	public boolean existXid(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		return dao.get(xid, routeKey) != null;
	}
	
	public void deleteXid(String routeKey, String xid) {
		initIfNeed(routeKey, dao);
		dao.delete(xid, routeKey);
	}
	
	/**
	 * 记录尝试消费次数 每次+1
	 * 36000秒过期
	 */
	public int tryTimes(String xid) {
			// Returns the cache's counter after adding one, narrowed to int; the key expires 36000
			// seconds (10 hours) after the increment.
			return (int)cache.inc(MQPREKEY+xid, 36000);
	}
	
	/**
	 * 删除尝试消费次数
	 */
	public void delTryTimes(String xid) {
			cache.remove(MQPREKEY+xid);
	}
	
	
	public boolean existConsumedId(String consumeRouteKey,String cid) {
		initIfNeed(consumeRouteKey, consumedDao);
		return consumedDao.get(cid, consumeRouteKey) != null;
	}
	
	public void insertConsumed(String consumeRouteKey,String cid) {
		initIfNeed(consumeRouteKey, consumedDao);
		// The consumed id fills both RetryInfo constructor arguments.
		RetryInfo ri = new RetryInfo(cid, cid);
		ri.setOpCode(OPE_CODE);
		consumedDao.insert(ri, consumeRouteKey);
	}

	public void xidRollBack(String xid) {
		// The stored value is unused: isRollBack only checks the key, which lives 604800 seconds
		// (7 days).
		cache.put(PREKEY + xid, xid, 604800);
	}
	
	public boolean isRollBack(String xid) {
		return cache.contains(PREKEY + xid);
	}
}
