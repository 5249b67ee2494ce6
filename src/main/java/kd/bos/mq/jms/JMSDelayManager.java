/*
 * Delays messages in one of two ways per server. If the protocol supports dead-letter queues and
 * manual delay is off, a message goes with a time-to-live to a placeholder queue, and once it
 * expires into the dead-letter queue JMSDLQConsumer forwards it to its original queue. Otherwise
 * JMSInnerDelayManager handles sending and consuming. publishDelayMessage chooses per region, and
 * startDLQConsumer starts the matching listeners once per distinct broker.
 */
package kd.bos.mq.jms;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.jms.delay.JMSInnerDelayManager;
import kd.bos.mq.support.QueueDeclare;

public class JMSDelayManager {
    private static final Log logger = LogFactory.getLog(JMSDelayManager.class);
    /**
     * Messages sent here are only meant to expire; its private dead-letter queue is the one
     * startDLQConsumer watches.
     */
    private static final String NO_USE_QUEUE = "DLQ.DELAY.NO.USE";
    public static final String ORIGIN_REGION = "targetRegion";
    public static final String ORIGIN_QUEUE = "targetQueue";
    /**
     * Per server key flags keeping each dead-letter listener to one start; a flag is reset when
     * its start fails, so a later call retries.
     */
    private static Map<String,AtomicBoolean> shardStartedMap = new HashMap<>();
    private static Map<String,AtomicBoolean> privateStartedMap = new HashMap<>();

    /**
     * 发送延时消息，如果支持JMS的死信队列规范，则发到死信队列，在消费消息的时候
     * 需要再重新发送到原始的队列上去；否则采用内部队列模拟
     */
    public static void publishDelayMessage(BytesMessage bytesMessage,int seconds,String region,String finalQueueName,String tag) throws JMSException {
        JMSInfo jmsInfo = JMSSessionFactory.getJmsInfoByRegion(region);
        // As in startDLQConsumer, manual delay takes the internal queues even where DLQ is supported.
        boolean supportDLQ = JMSProtocolFactory.getJMSProtocolImpl(jmsInfo.getType()).supportDLQ() && !"true".equals(jmsInfo.getEnableManualDelay());
        if(supportDLQ){
            Session session = null;
            MessageProducer producer = null;
            try{
               session = JMSSessionFactory.getSession(region,false);
               // 消息过期后进入死信队列，由DLQ消费者按属性转发到原始队列，这里的目标队列不会被直接消费
                producer = JMSProducerFactory.getProducer(session,NO_USE_QUEUE);
                // The real target travels as properties, since the message goes to the placeholder
                // queue; with seconds 30 the time-to-live is 30000 ms.
                bytesMessage.setStringProperty(ORIGIN_REGION,region);
                bytesMessage.setStringProperty(ORIGIN_QUEUE,finalQueueName);
                bytesMessage.setStringProperty("tag",tag);
               // 定时时间使用毫秒为单位
                producer.send(bytesMessage,producer.getDeliveryMode(),producer.getPriority(),seconds*1000);
           } finally {
                if(producer!=null){
                    producer.close();
                }
                if(session!=null){
                    session.close();
                }
            }
        }
        else{
            //非DLQ 采用内部队列消息 模拟方案
            JMSInnerDelayManager.publishDelayMessage(bytesMessage,seconds, region, finalQueueName, tag);
        }
    }

    /**
     * 定时消息监听，一旦延时时常到的时候，消息会自动进入此队列，这里处理完成之后，
     * 需要再根据属性来发送到真正的队列，在真实的服务里面再消费处理
     */
    public static void startDLQConsumer(){

        List<String> appIdList = null ;
        if(Instance.getAppIds()!=null){
            appIdList = Arrays.asList(Instance.getAppIds());
        }

        // Without split deployment this always runs; with it, only instances that include the bos
        // app start listeners.
        if(Instance.isAppSplit() && (appIdList == null || !appIdList.contains("bos"))){
            // 拆分部署且未包含bos应用时不启动
            return;
        }


        // Runs on every JMSConsumer.start, so on the DLQ path repeat calls rely on the started
        // flags to avoid duplicate listeners.
        for (String serverKey : uniqueServerKeys()){
            JMSInfo jmsInfo = JMSSessionFactory.getJMSInfo(serverKey);
            boolean supportDLQ = JMSProtocolFactory.getJMSProtocolImpl(jmsInfo.getType()).supportDLQ();
            boolean enableManualDelay = "true".equals(jmsInfo.getEnableManualDelay());
            if(supportDLQ && !enableManualDelay){
                AtomicBoolean shardStarted = shardStartedMap.computeIfAbsent(serverKey,(key)->new AtomicBoolean(false));
                AtomicBoolean privateStarted = privateStartedMap.computeIfAbsent(serverKey,(key)->new AtomicBoolean(false));

                // Both the protocol's shared dead-letter queue and the private one derived from
                // the placeholder name are watched.
                startConsumer(serverKey,
                        JMSProtocolFactory.getJMSProtocolImpl(jmsInfo.getType()).obtainShardDLQName(),
                        shardStarted);

                startConsumer(serverKey,
                        JMSProtocolFactory.getJMSProtocolImpl(jmsInfo.getType()).obtainPrivateDLQName(NO_USE_QUEUE),
                               privateStarted);
            }else{
                //非DLQ 采用内部队列消息 模拟方案
                startInnerDelayConsumer(serverKey);
            }
        }
    }


    private static void startConsumer(String serverKey,String deadLetterQueueName,AtomicBoolean started){
        Session session = null;
        try {
            // Only one caller creates the consumer; the session stays open because the listener
            // runs on it and recovers through it.
            if(started.compareAndSet(false,true)){
                // 使用手动确认，转发失败时可通过recover重新投递
                session = JMSSessionFactory.getSessionByServerKey(serverKey,false);
                JMSQueueDeclare queueDeclarer = (JMSQueueDeclare)QueueDeclare.get("jms");
                queueDeclarer.setSession(session);
                Queue destination = queueDeclarer.getDestination(deadLetterQueueName);
                MessageConsumer consumer = session.createConsumer(destination);
                consumer.setMessageListener(new JMSDLQConsumer(session));
            }
        } catch (Exception e) {
            logger.warn("JMS startConsumer {} fail,serverKey={}",deadLetterQueueName, serverKey, e);
            // Resetting the flag and closing the session lets a later call retry.
            started.compareAndSet(true,false);
            if(session!=null){
                try {
                    session.close();
                } catch (JMSException ignore) {
                }
            }
        }

    }

    /*
      非DLQ 采用内部队列消息 模拟方案
     */
    private static void startInnerDelayConsumer(String serverKey){
        // Failures are logged, not thrown, so the loop in startDLQConsumer goes on to the next
        // broker.
        try {
            JMSInnerDelayManager.start(serverKey);
        } catch (Exception e) {
            logger.warn("JMS startInnerDelayConsumer fail,serverKey={}", serverKey, e);
        }

    }

    /**
     * Keys by type plus broker URL, so several mq.server keys pointing at one broker start it
     * once; e.g. mq.server and mq.server.fi with equal type and URL give one entry, and which key
     * survives depends on property order.
     */
    private static Collection<String> uniqueServerKeys(){
        Map<String,String> effectiveServerKey = new HashMap<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if(key==null){
                continue;
            }
            if(key.equals("mq.server")
                    || key.startsWith("mq.server.")){
                JMSInfo jmsInfo = JMSSessionFactory.getJMSInfo(key);
                effectiveServerKey.put(jmsInfo.getType()+jmsInfo.getBrokerUrl(),key);
            }
        }
        return effectiveServerKey.values();
    }

}
