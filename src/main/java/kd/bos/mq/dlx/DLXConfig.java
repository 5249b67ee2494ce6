/*
 * Holds dead-letter settings read from system properties and decides per request whether a message
 * is dead-lettered. At class load it fills a set with the current environment's account ids and
 * keeps the set in step with tenant add and remove events. isSendDLX is true only when
 * mq.dlx.enable is set and the request's account id is non-empty and not in that set. getMQType
 * and getDLXServerKey resolve a region to its mq.dlx.server.<region> property or fall back to
 * mq.dlx.server. getMQType parses the property text and caches its type entry.
 */
package kd.bos.mq.dlx;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.StringUtils;

/**
 * 死信队列配置
 */
public class DLXConfig {

    private static final Log log = LogFactory.getLog(DLXConfig.class);

    /**
     * 死信存储策略
     * MQ DB DEFAULT
     */
    public static final String DLX_STORE_STRATEGY = "mq.dlx.store.strategy";

    /**
     *  queue max length
     */
    public static final int QUEUE_MAX_LENGTH = 1000000;
    /**
     * 死信转发的mq服务器的配置key
     */
    public static final String MQ_DLX_SERVER = "mq.dlx.server";

    /**
     * 当前环境内的所有account
     */
    private static Set<String> allAccount = new ConcurrentSkipListSet<>();

    /**
     * 是否启用死信队列，默认为 false
     */
    public static final boolean MQ_DLX_ENABLE = Boolean.getBoolean("mq.dlx.enable");
    /**
     * 失败次数超过此次数之後，将不再重复转发
     */
    public static final int SEND_ERROR_COUNT = Integer.parseInt(System.getProperty("mq.dlx.error.count", "3"));

    static {
        // A failure here is only logged. The set then holds whatever ids were added before the
        // failure, and isSendDLX treats every other non-empty account as outside the environment.
        try {
            List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            for (Account account : accounts) {
                allAccount.add(account.getAccountId());
            }
            // Listener callbacks and isSendDLX may run on different threads, and the concurrent
            // set lets them add, remove and read without locking.
            TenantListenerManager.addTenantListener(new TenantListener() {
                @Override
                public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                    for (Account account : tenantListenerInfo.getAccountList()) {
                        allAccount.remove(account.getAccountId());
                    }
                }

                @Override
                public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                    for (Account account : tenantListenerInfo.getAccountList()) {
                        allAccount.add(account.getAccountId());
                    }
                }

                @Override
                public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
                    //不处理onTenantChanged事件
                }
            });
        } catch (Exception e) {
            log.error("init all Accounts Exception",e);
        }
    }

    public static boolean isSendDLX(RequestContext context) {

        // Boolean.getBoolean is true only for the text "true" in any case, and it is read once
        // when the class loads, so changing the property later has no effect.
        if(MQ_DLX_ENABLE) {
            String accountId = context.getAccountId();

            // 没有账套，不发送死信
            // 当前环境内的账套，也不发送死信
            return !StringUtils.isEmpty(accountId) && !allAccount.contains(accountId);
        }
        return false;
    }

    /**
     * Keyed by region. Regions without their own property share one entry stored under the key
     * "mq.dlx.server".
     */
    private static Map<String,String> mqTypeMap = new ConcurrentHashMap<>();
    // 从几个地方获取 MQ 配置
    // 1. 先看是否有区域配置，如果有，则从区域配置中获取 MQ 配置，该配置的 key 为 mq.dlx.server.{region}
    // 2. 如果没有区域配置，则从 MQ 服务器配置中获取，该配置的 key 在属性 mq.dlx.server 中
    public static String getMQType(String region){
        String type = mqTypeMap.get(region);
        if(type != null) return type;

        // For region "hz" this reads the property "mq.dlx.server.hz".
        String serverKey = MQ_DLX_SERVER + "." + region;
        String server = System.getProperty(serverKey);
        try {
            if (server != null) {
                //有区域配置
                Properties prop = new Properties();
                StringReader reader = new StringReader(server);
                // The property value is read as Properties text, for example a line
                // "type=rabbitmq". Only the type entry is used here.
                prop.load(reader);
                // A missing type entry throws NullPointerException. The catch below handles only
                // IOException, so it propagates.
                type = Objects.requireNonNull(prop.getProperty("type"),"type can't be empty.");
            } else {
                //区域不存在，所以该region使用dlx.server的配置
                type = mqTypeMap.get(MQ_DLX_SERVER);
                // The fallback entry is cached under "mq.dlx.server" and not under the region.
                // Every region without its own property reads the same entry.
                if(type != null) return type;

                server = System.getProperty(MQ_DLX_SERVER);
                if (server == null) {
                    // Thrown when neither the region property nor mq.dlx.server is set.
                    throw new KDException(BosErrorCode.mqServerConfiguration,
                            new Object[] { "mq server not config for " + region });
                }
                Properties prop = new Properties();
                StringReader reader = new StringReader(server);
                prop.load(reader);
                type = Objects.requireNonNull(prop.getProperty("type"),"DLXConfig.getMQType() type can't be empty.");

                // 所以，我们把region改为默认值
                region = MQ_DLX_SERVER;
            }
        } catch (IOException e) {
            log.error("get mq type exception",e);
        }

        // After an IOException, type is null; ConcurrentHashMap.put then throws
        // NullPointerException.
        // The value is trimmed before it is cached, so a cached one comes back as a fresh one.
        type = type !=null ? type.trim() : null;
        mqTypeMap.put(region,type);
        return type;
    }

    // 从几个地方获取 DLX 配置
    public static String getDLXServerKey(String region) {
        // Follows the same lookup as getMQType but returns the property key, for example
        // "mq.dlx.server.hz" when that property is set and "mq.dlx.server" otherwise. The
        // producers pass this key to the RabbitMQ and RocketMQ factories.
        String serverKey = MQ_DLX_SERVER + "." + region;
        String server = System.getProperty(serverKey);
        if (server != null) {
            //有区域配置
            return serverKey;
        } else {
            //区域不存在，所以该region使用dlx.server的配置
            return MQ_DLX_SERVER;
        }
    }

    /**
     * 获取配置的死信转发策略
     * @return DLXStrategy
     */
    public static DLXStrategy getDLXStrategy(){
        // Without the property the text "default" is passed on. DLXMesPubFactory maps DB and MQ to
        // their publishers and any other strategy to DefaultPublisher.
        String property = System.getProperty(DLX_STORE_STRATEGY, "default");
        return DLXStrategy.getStrategy(property);
    }
}
