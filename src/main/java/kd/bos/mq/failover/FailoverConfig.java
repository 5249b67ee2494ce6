/*
 * Reads failover MQ settings from system properties. getMQType parses the
 * mq.failover.server.<region> property, or else the global mq.failover.server, as Properties text
 * and returns its trimmed type entry. The result is cached per region, or under the global key
 * when it came from the global property. getFailoverServerKey returns whichever of the two keys
 * applies to a region.
 */
package kd.bos.mq.failover;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FailoverConfig {
    private static final Log log = LogFactory.getLog(FailoverConfig.class);
    /**
     * key:mq.failover.enable,
     * desc:总开关，默认关闭容灾功能,默认是false
     *
     * key:mq.failover.server,
     * desc:容灾地址全局配置
     *
     * key:mq.failover.server.[region],
     * desc:特定region容灾地址配置，为空，则使用mq.failover.server配置
     *
     */
    //默认是关闭
    public static final boolean MQ_FAILOVER_ENABLE = Boolean.getBoolean("mq.failover.enable");

    public static final String MQ_FAILOVER_SERVER = "mq.failover.server";

    public static final String MQ_FAILOVER_STATUS = "mq.failover.status";

    /**
     * Holds cached types keyed by region name, or by mq.failover.server for a type read from the
     * global property.
     */
    private static Map<String,String> mqTypeMap = new ConcurrentHashMap<>();

    public static String getMQType(String region){
        String type = mqTypeMap.get(region);
        if (type != null) return type;
        //先找局部region
        String serverKey = MQ_FAILOVER_SERVER+"."+region;
        String server = System.getProperty(serverKey);
        try{
            if(server != null){
                Properties prop = new Properties();
                StringReader reader = new StringReader(server);
                prop.load(reader);
                // If a region's property is set but has no type entry, a NullPointerException is
                // thrown with this message.
                type = Objects.requireNonNull(prop.getProperty("type"),"type can't be empty.");
            }else{
                //再找全局Region
                type = mqTypeMap.get(MQ_FAILOVER_SERVER);
                // A region without its own property reuses the global type as soon as any region
                // has cached it.
                if (type != null) return type;
                server = System.getProperty(MQ_FAILOVER_SERVER);
                if(server == null){
                    // When neither property is set, a KDException is thrown and nothing is cached.
                    throw new KDException(BosErrorCode.mqServerConfiguration,"mq server not config for "+region);
                }
                Properties prop = new Properties();
                StringReader reader = new StringReader(server);
                prop.load(reader);
                type = Objects.requireNonNull(prop.getProperty("type"),"FailoverConfig.getMQType() type can't be empty.");
                // The global type is cached under the global key, not the region, so all regions
                // without their own property share one entry.
                region = MQ_FAILOVER_SERVER;
            }
        }catch (IOException e){
            log.error("get mq type exception",e);
        }
        // The value is trimmed before it is cached, so a cached one comes back as a fresh one.
        type = type != null ? type.trim(): null;
        mqTypeMap.put(region,type);
        return type;
    }

    public static String getFailoverServerKey(String region){
        //先找局部region
        String serverKey = MQ_FAILOVER_SERVER+"."+region;
        String server = System.getProperty(serverKey);
        // Only whether the property exists is checked; its value is not parsed here.
        if (server != null) {
            return serverKey;
        }
        return MQ_FAILOVER_SERVER;
    }
}
