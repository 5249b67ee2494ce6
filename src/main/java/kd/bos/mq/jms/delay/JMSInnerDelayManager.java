/*
 * Routes delayed JMS messages through a set of delay queues, one per MetaTime, and manages their
 * consumers per server key. publishDelayMessage stores the final target and the due time as
 * message properties and sends the message to the delay queue chosen for the delay.
 * JMSInnerDelayConsumer reads those properties back and either forwards the message or republishes
 * it. start, stop and restart share two static maps: the consumers started for each key, and a
 * flag per key that allows one start until the next stop.
 */
package kd.bos.mq.jms.delay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.jms.JMSProducerFactory;
import kd.bos.mq.jms.JMSSessionFactory;

public class JMSInnerDelayManager {
    public static final String delayRegion = "delayRegion";
    public static final String START_DELIVER_TIME = "startDeliverTime";
    public static final String ENTER_QUEUE_TIME = "enterQueueTime";
    public static final String ORIGIN_TAG = "targetTag";

    private static Log logger = LogFactory.getLog(JMSInnerDelayManager.class);
    /**
     * Consumers that started without error, per server key; start fills these lists and stop
     * empties them.
     */
    private static Map<String, List<JMSInnerDelayConsumer>> consumers = new HashMap<>();
    /**
     * Per key, true while its consumers run; keys stay in the map after stop so that restart can
     * find them.
     */
    private static Map<String, AtomicBoolean> startedServerKeys = new HashMap<>();

    /**
     * 投放延迟消息
     * @param bytesMessage
     * @param seconds
     * @param region
     * @param finalQueueName
     * @param tag
     * @throws JMSException
     */
    public static void publishDelayMessage(BytesMessage bytesMessage, int seconds, String region, String finalQueueName, String tag) throws JMSException {
        Session session = null;
        MessageProducer producer = null;
        try {
            // Chooses the delay queue from the delay in seconds; its name serves as both the queue
            // name and the tag set below.
            MetaTime metaTime = DelayControlManager.selectMaxMetaTime(seconds);
            //延迟队列投放的region仍然是源region
            session = JMSSessionFactory.getSession(region, false);
            //创建延迟队列投放者
            producer = JMSProducerFactory.getProducer(session, delayRegion, metaTime.getName());

            //消息重新设定需要的属性
            bytesMessage.setStringProperty(ORIGIN_TAG,tag);
            // The consumer reads these two back to know where the message goes once it is due.
            bytesMessage.setStringProperty("targetRegion",region);
            bytesMessage.setStringProperty("targetQueue",finalQueueName);
            // Due time, which the consumer compares against the current millisecond clock.
            bytesMessage.setLongProperty(START_DELIVER_TIME, DelayControlManager.convertTime(seconds));
            // Start of the stay in this delay queue, which the consumer compares against the
            // queue's duration.
            bytesMessage.setLongProperty(ENTER_QUEUE_TIME, System.currentTimeMillis());
            // The tag carries the queue name, the same name that the consumer of that queue passes
            // to getSelector when selectors are enabled.
            bytesMessage.setStringProperty("tag",metaTime.getName());
            producer.send(bytesMessage);
        } finally {
            if (producer != null) {
                producer.close();
            }
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * 开启所有队列
     * @param serverKey
     */
    public static void start(String serverKey) {
        AtomicBoolean shardStarted = startedServerKeys.computeIfAbsent(serverKey, key -> new AtomicBoolean(false));
        // compareAndSet lets only the first call per key start consumers, until stop clears the
        // flag.
        if (shardStarted.compareAndSet(false, true)) {
            MetaTime[] metaTimes = MetaTime.values();
            for (MetaTime metaTime : metaTimes) {
                try {
                    JMSInnerDelayConsumer innerDelayConsumer = new JMSInnerDelayConsumer(serverKey,metaTime.getName(),metaTime.getMillis());
                    innerDelayConsumer.start();
                    // 保存延迟队列消费者
                    consumers.computeIfAbsent(serverKey,k->new ArrayList<>()).add(innerDelayConsumer);
                } catch (Exception e) {
                    // A queue that fails to start is logged and skipped; the other queues still
                    // start and the key stays marked as started.
                    logger.error("start delay queue {} error", metaTime.getName(), e);
                }
            }
        }

    }

    /**
     * 停止所有队列
     */
    public static void stop() {
        // Stops every server key together; the stopped consumers leave their lists, so a restart
        // holds only the new ones.
        for (Map.Entry<String, List<JMSInnerDelayConsumer>> entry : consumers.entrySet()) {
            AtomicBoolean shardStarted = startedServerKeys.get(entry.getKey());
            // Only keys still marked as started are stopped, and flipping the flag keeps a second
            // stop from closing them again.
            if (shardStarted != null && shardStarted.compareAndSet(true,false)) {
                for (JMSInnerDelayConsumer consumer : entry.getValue()) {
                    try {
                        consumer.stop();
                    } catch (Exception e) {
                        logger.error("stop delay queue {} error", consumer.getQueueName(), e);
                    }
                }
                entry.getValue().clear();
            }
        }
    }

    public static void restart() {
        // Only keys whose flag stop set back to false start again; each start adds new
        // consumers to the list that stop emptied.
        startedServerKeys.keySet().forEach(JMSInnerDelayManager::start);
    }
}
