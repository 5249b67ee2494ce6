/*
 * Creates, starts and caches RocketMQ producers, and supplies the naming and credential helpers
 * that ConsumerFactory and RocketBroadcast also use. Producers live in one static concurrent map.
 * A lookup reads the map without locking. Only a missing or non-RUNNING producer sends the caller
 * into a synchronized block, where it re-checks and then builds, starts and stores a fresh
 * producer. The region-based getProducer keys the map by region. When the property
 * mq.rocketmq.producer.cache.enable parses as false, it defers to the deprecated variant, which
 * keys the map by queue name. Each lookup runs inside a TraceSpan tagged with the queue and host.
 */
package kd.bos.mq.rocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.remoting.RPCHook;

public class ProducerFactory {

    private static final String PRODUCER_TRACE_NAME = "RocketProducerFactory";//链路固定前缀

    /**
     * Both getProducer variants share this map, one storing entries under queue names and the
     * other under region names. 8 is only the initial capacity.
     */
    private static final Map<String, MQProducer> appProducers = new ConcurrentHashMap<>(8);
    private static final String MQ_ROCKET_SEND_TIMEOUT = "mq.rocketmq.send.timeout";
    /**
     * This default applies when the system property mq.rocketmq.send.timeout is absent or is not a
     * valid integer, because Integer.getInteger returns the default in both cases.
     */
    private static final int MQ_ROCKET_SEND_TIMEOUT_DEFAULT = 30 * 1000;//30s

    @Deprecated
    public static MQProducer getProducer(String queueName, RocketInfo rocketInfo) {
        // This read is unsynchronized, so a RUNNING producer is returned without taking the lock.
        DefaultMQProducer producer = (DefaultMQProducer) appProducers.get(queueName);
        // 启动一个trace，用于链路分析
        try (TraceSpan tracer = Tracer.create(PRODUCER_TRACE_NAME, "getProducer", true)) {
            tracer.addTag("queueName", queueName);
            tracer.addTag("host", rocketInfo.getHost());
            if ((null == producer)
                    || (producer.getDefaultMQProducerImpl().getServiceState() != ServiceState.RUNNING)) {
                // 双重检查，同一个key只创建一个producer
                synchronized (appProducers) {
                    // The map is read again under the lock, so threads that waited behind the
                    // first creator reuse its producer instead of starting another one.
                    producer = (DefaultMQProducer) appProducers.get(queueName);
                    if ((null == producer) || (producer.getDefaultMQProducerImpl().getServiceState() != ServiceState.RUNNING)) {
                        //设置队列、权限
                        producer = new DefaultMQProducer(getTopicAndGroupName(rocketInfo.getVhost(), queueName), getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword()));
                        producer.setNamesrvAddr(rocketInfo.getHost());
                        producer.setSendMsgTimeout(Integer.getInteger(MQ_ROCKET_SEND_TIMEOUT, MQ_ROCKET_SEND_TIMEOUT_DEFAULT));
                        producer.setMaxMessageSize(PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE);
                        //最多发送30次
                        producer.setRetryTimesWhenSendFailed(29);
                        // setRetryTimesWhenSendFailed(29) above allows 29 retries after the first
                        // send, 30 attempts in all. Response code 2 is also added to the codes
                        // that trigger a retry.
                        producer.addRetryResponseCode(2);
                        producer.setMqClientApiTimeout(30000);
                        // start() runs before put, so a failed start leaves no map entry, and its
                        // MQClientException becomes a KDException below.
                        producer.start();
                        appProducers.put(queueName, producer);
                    }
                }
            }
            return producer;
        } catch (MQClientException e) {
            throw new KDException(e, BosErrorCode.rocketmqException,
                    new Object[]{"ProducerFactory.getProducer can't get producer" + e.getMessage()});
        }
    }

    public static MQProducer getProducer(String region, String queueName, RocketInfo rocketInfo) {
        // Any value other than "true" (case-insensitive) turns off region caching, because
        // Boolean.parseBoolean returns false for it.
        String producerCacheEnable = System.getProperty("mq.rocketmq.producer.cache.enable", "true");
        boolean flag = Boolean.parseBoolean(producerCacheEnable);
        if (!flag) {
            return getProducer(queueName, rocketInfo);
        }
        // Producers are cached per region, so all queues of one region share one producer. Its
        // group name comes from the queueName of the call that created it.
        DefaultMQProducer producer = (DefaultMQProducer) appProducers.get(region);
        // 启动一个trace，用于链路分析
        try (TraceSpan tracer = Tracer.create(PRODUCER_TRACE_NAME, "getProducer", true)) {
            tracer.addTag("queueName", queueName);
            tracer.addTag("host", rocketInfo.getHost());
            if ((null == producer)
                    || (producer.getDefaultMQProducerImpl().getServiceState() != ServiceState.RUNNING)) {
                // 双重检查，同一个region只创建一个producer
                synchronized (appProducers) {
                    producer = (DefaultMQProducer) appProducers.get(region);
                    if ((null == producer) || (producer.getDefaultMQProducerImpl().getServiceState() != ServiceState.RUNNING)) {
                        // The group name is built by getTopicAndGroupName, e.g. vhost "v1" and
                        // queue "order.sync" give "v1_order-sync".
                        producer = new DefaultMQProducer(getTopicAndGroupName(rocketInfo.getVhost(), queueName), getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword()));
                        producer.setNamesrvAddr(rocketInfo.getHost());
                        // The instance name is derived from the region, the same way
                        // ConsumerFactory sets it on consumers.
                        producer.setInstanceName(RocketmqFactory.getInstanceName(region));
                        producer.setSendMsgTimeout(Integer.getInteger(MQ_ROCKET_SEND_TIMEOUT, MQ_ROCKET_SEND_TIMEOUT_DEFAULT));
                        producer.setMaxMessageSize(PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE);
                        //最多发送30次
                        producer.setRetryTimesWhenSendFailed(29);
                        producer.addRetryResponseCode(2);
                        producer.setMqClientApiTimeout(30000);
                        producer.start();
                        appProducers.put(region, producer);
                    }
                }
            }
            return producer;
        } catch (MQClientException e) {
            throw new KDException(e, BosErrorCode.rocketmqException,
                    new Object[]{"ProducerFactory.getProducer can't get producer" + e.getMessage()});
        }
    }

    /**
     * 增加默认值
     * jvm -Dmq.server.region1=
     */
    public static String getRegionServerKey(String region) {
        // Example: region "broadcast" returns "mq.server.broadcast" only when
        // -Dmq.server.broadcast is set, even to an empty value. Otherwise the generic key
        // "mq.server" is returned.
        String serverKey = "mq.server." + region; // 配置数据中心的键值
        String server = System.getProperty(serverKey);  //获取该服务所在区域的值
        if (server != null) {
            return serverKey;
        }
        return "mq.server";
    }

    public static RPCHook getAclRPCHook(String accessKey, String secretKey) {
        // Both keys must be non-empty to get an ACL-signing hook. If either is empty, a
        // RocketRPCHook without credentials is returned.
        if (StringUtils.isEmpty(accessKey) || StringUtils.isEmpty(secretKey)) {
            return new RocketRPCHook();
        }
        return new RocketRPCHook(new AclClientRPCHook(new SessionCredentials(accessKey, secretKey)));
    }

    public static String getTopicAndGroupName(String vhost, String queueName) {
        // Dots are replaced after joining, so dots in the vhost change too, e.g. "a.b" and "q.1"
        // give "a-b_q-1".
        return (vhost + '_' + queueName).replace('.', '-');
    }

}
