/*
 * Resolves which system property holds the Pigeon server settings for a region, then builds,
 * caches and exposes the Pigeon vhost from that property. getRegionServerKey picks "mq.server" or
 * "mq.failover.server" and caches the choice per region. getPigeonInfo turns a key into a
 * PigeonInfo once, under a class lock, and caches it. Building a PigeonInfo also sets the shared
 * static vhost that getVhost returns; getVhost builds the "mq.server" entry first when nothing has
 * set it yet.
 */
package kd.bos.mq.pigeon;

import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.util.StringUtils;

public class PigeonmqFactory {
	private static final Log LOGGER = LogFactory.getLog(PigeonmqFactory.class);
	
	/**
	 * Cache from region to server key; once a region has an entry, the failover property is not
	 * read again for it.
	 */
	private static final ConcurrentHashMap<String,String> region2mqserverMap = new ConcurrentHashMap<>();
	
	private static final ConcurrentHashMap<String,  PigeonInfo> pigeonInfoMap = new ConcurrentHashMap<String, PigeonInfo>();
	
	/**
	 * Vhost of the most recently built PigeonInfo; it stays null until createPigeonInfo has
	 * succeeded once.
	 */
	private static String vhost;
	
	public static String getRegionServerKey(String region){
		if(!FailoverConfig.MQ_FAILOVER_ENABLE){
			return "mq.server";
		}
		String mqServer = region2mqserverMap.get(region);
		if(mqServer!=null){
			return mqServer;
		}
		String serverInfo = System.getProperty("mq.failover.server");
		Properties prop = new Properties();
		StringReader reader = new StringReader(serverInfo == null ? "" : serverInfo);
		try {
			// A load failure is logged and leaves prop empty, so the region takes the primary key.
			prop.load(reader);
		} catch (Exception e) {
			LOGGER.error("mq.failover.server load error", e);
		}
		// Any type other than "pigeon", or none, routes the region to the primary "mq.server" key.
		if("pigeon".equals(prop.getProperty("type"))) {
			region2mqserverMap.put(region, "mq.failover.server");
			return "mq.failover.server";
		}else {
			region2mqserverMap.put(region, "mq.server");
			return "mq.server";
		}
	}
	
	public static PigeonInfo getPigeonInfo(String serverKey){
		PigeonInfo pigeonInfo = pigeonInfoMap.get(serverKey);
		if(pigeonInfo!=null){
			return pigeonInfo;
		}
		
		// The second check under the class lock means concurrent callers for the same key build
		// only one PigeonInfo. A failed build stores nothing, so the next call tries again.
		synchronized(PigeonmqFactory.class){
			if(pigeonInfoMap.containsKey(serverKey)){
				pigeonInfo = pigeonInfoMap.get(serverKey);
				return pigeonInfo;
			}
			 
			try {
				pigeonInfo = createPigeonInfo(serverKey);
				pigeonInfoMap.put(serverKey, pigeonInfo);
				return pigeonInfo;
			} catch (Exception e) {
				LOGGER.error(e.getMessage(),e);
				throw new KDException(e,BosErrorCode.mqException,e.getMessage());
			}
		}
		
	}

	private static PigeonInfo createPigeonInfo(String serverKey){
		// The property value is itself properties text; for example "vhost=v1" gives the vhost v1.
		String serverInfo = System.getProperty(serverKey);
		if(serverInfo==null){
			LOGGER.error("pigeon server not config for "+serverKey);
			throw new KDException(BosErrorCode.mqException,"pigeon server not config for "+serverKey);
		}
		
		Properties prop = new Properties();
		
		StringReader reader = new StringReader(serverInfo);
		try {
			prop.load(reader);
			PigeonInfo pigeonInfo = new PigeonInfo();
			
			String vhostName = Objects.requireNonNull(prop.getProperty("vhost"),"pigeon vhost can't be empty.");
			// A non-empty mq.debug.queue.tag replaces the configured vhost, so tag "t1" gives
			// vhost "t1". A missing vhost still throws when the tag is set, because the null check
			// runs first.
			String queueTag = System.getProperty("mq.debug.queue.tag");
			if(StringUtils.isNotEmpty(queueTag)){
				vhostName=queueTag;
			}
			pigeonInfo.setVhost(vhostName);
			vhost=vhostName;
			return pigeonInfo;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
			throw new KDException(e,BosErrorCode.mqException,e.getMessage());
		}
	
	}

	public static String getVhost(){
		if(vhost==null){
			getPigeonInfo("mq.server");
		}
		return vhost;
	}
}
