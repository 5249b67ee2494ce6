/*
 * Reads consumer registration settings from system properties: an on/off switch, a region
 * whitelist and per-queue concurrency overrides. The static initializer registers change
 * listeners. When the switch turns from true to false, every consumer in QueueManager is stopped.
 * Concurrency changes are re-parsed, and each value that differs is pushed to
 * QueueManager.updateConsumer. The whitelist is read once, at class load.
 */
package kd.bos.mq.support;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.WebPortUtil;

public class ConfigForInitConsumer {

    private static final String MQ_CONSUMER_INIT_KEY = "mq.consumer.register";
    private static final String MQ_CONSUMER_REGION_WHITELIST_KEY = "mq.consumer.register.region.whitelist";
    private static final String MQ_CONSUMER_CONCURRENCY_KEY = "mq.consumer.concurrency.config";

    private static boolean isShouldRegister = Boolean
            .parseBoolean(System.getProperty(MQ_CONSUMER_INIT_KEY, "true"));
    // 优先级大于默认值，没有配置使用默认队列并发数
    private static Map<String, Integer> consumerConcurrency = new HashMap<>();

    private static Log logger = LogFactory.getLog(ConfigForInitConsumer.class);

    private static Set<String> whiteList = new HashSet<>(2);

    static {
        init();
    }

    private static void init() {

        ConfigurationUtil.observeChange(MQ_CONSUMER_INIT_KEY, new ConfigurationChangeListener() {

            @Override
            public void onChange(Object key, Object newValue) {
                boolean old = isShouldRegister;
                // The listener ignores newValue and re-reads the system property, so it relies on
                // the property already holding the new value.
                isShouldRegister = Boolean
                        .parseBoolean(System.getProperty(MQ_CONSUMER_INIT_KEY, "true"));
                if (old && !isShouldRegister) {
                    stopConsumer();
                } else if (!old && isShouldRegister) {
                    startConsumer();
                }
            }

            private void startConsumer() {
            }
        });


        String whiteListStr = System.getProperty(MQ_CONSUMER_REGION_WHITELIST_KEY);
        if (whiteListStr != null && whiteListStr.trim().length() > 0) {
            // Regions are split on commas or semicolons and added without trimming, so "a, b"
            // yields "a" and " b".
            String[] regions = whiteListStr.split(",|;");
            for (String region : regions) {
                whiteList.add(region);
            }
        }

        ConfigurationUtil.observeChange(MQ_CONSUMER_CONCURRENCY_KEY, new ConfigurationChangeListener() {

            @Override
            public void onChange(Object key, Object newValue) {
                Map<String, Integer> innerConsumerConcurrency = initConsumerConcurrency(
                        System.getProperty(MQ_CONSUMER_CONCURRENCY_KEY));
                innerConsumerConcurrency.forEach((k, v) -> {
                    // A key that is new (old value null) also differs and is notified; keys
                    // dropped from the new configuration get no notification.
                    if (!v.equals(consumerConcurrency.get(k))) {// 和原值不同才更新
                        notifyUpdateConsumerConcurrency(k, v);
                    }
                });
                // The whole map reference is swapped only after the notifications, so
                // getConcurrency sees the old map until then.
                consumerConcurrency = innerConsumerConcurrency;

            }
        });
        consumerConcurrency = initConsumerConcurrency(System.getProperty(MQ_CONSUMER_CONCURRENCY_KEY));
    }

    private static void notifyUpdateConsumerConcurrency(String realQueueName, Integer concurrency) {
        QueueManager.updateConsumer(realQueueName, concurrency);

    }

    public static int getConcurrency(String region, String realQueueName, int defalut) {
        // The key is the real queue name, as QueueManager keys its consumers. This must match how
        // initConsumerConcurrency builds it.
        Integer concurrency = consumerConcurrency.get(realQueueName);
        // With no override for this queue, the caller's default is used.
        return concurrency == null ? defalut : concurrency;
    }

    private static Map<String, Integer> initConsumerConcurrency(String propertyStr) {
        Map<String, Integer> consumerConcurrency = new HashMap<>();
        if (propertyStr == null || propertyStr.trim().length() == 0)
            return consumerConcurrency;

        Properties p = new Properties();
        StringReader reader = new StringReader(propertyStr);
        try {
            p.load(reader);
            p.stringPropertyNames().forEach(key -> {
                String value = p.getProperty(key);
                String region = null;
                String queue = null;
                // A key with "#" after its first character is split as region#queue, so "r1#q1"
                // gives region r1 and queue q1.
                if (key.indexOf("#") > 0) {// 带region信息，格式为region#queue
                    String[] pairs = key.split("#");
                    region = pairs[0];
                    queue = pairs[1];
                } else {// 不带region信息,格式为region.queue
                    // Without "#", the key is split at the first dot, so "r1.q1.x" gives region r1
                    // and queue "q1.x". A key with no dot makes substring throw.
                    int index = key.indexOf('.');
                    region = key.substring(0, index);
                    queue = key.substring(index + 1);
                }
                // 默认存储的mq真实队列名
                consumerConcurrency.put(QueueManager.getRealQueueName(region, queue),
                        Integer.parseInt(value));
            });

        } catch (Exception e) {
            // An exception in any entry (bad key or non-numeric value) aborts the rest of the
            // loop; entries already put are still returned.
            logger.error(e.getMessage(), e);
        }

        return consumerConcurrency;
    }

    public static boolean needWaitingInitConsumer() {
        return !isShouldRegister;
    }

    public static boolean isConsumerEnable() {
        return isShouldRegister;
    }

    public static boolean isNotInitConsumer() {
        // True only on a web node that Instance does not report as combining web and mservice.
        return WebPortUtil.isWebNode() && !Instance.isWebMserviceInOne();
    }

    public static boolean isConsumerRegionEnable(String region) {

        // An empty whitelist means every region is allowed.
        if (whiteList.isEmpty())
            return true;
        else
            return whiteList.contains(region);
    }

    private static void stopConsumer() {
        // Records the reason in a system property, then casts each registered value to Consumer
        // and stops it.
        System.setProperty("mq.consumer.status",
                "has stopped by [" + MQ_CONSUMER_INIT_KEY + "],must restart mservice to restart consumer");
        QueueManager.getConsumers().forEach((k, v) -> {
            Consumer consumer = (Consumer) v;
            consumer.$$stop();
        });
    }

}
