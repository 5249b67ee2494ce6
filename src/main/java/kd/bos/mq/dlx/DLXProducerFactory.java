/*
 * Creates and caches dead-letter producers, keyed by MQ type, region and queue. getOrCreate uses
 * double-checked locking on the class, so concurrent callers create at most one producer per key.
 * Creation requires a queue definition for the region. It then builds a RabbitMQ producer when the
 * type is "rabbitmq" and a started RocketMQ producer for any other type, wrapping failures in
 * KDException.
 */
package kd.bos.mq.dlx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;

public class DLXProducerFactory {

    private static final Map<String, DLXProducer> publisherPool = new ConcurrentHashMap<>();

    /**
     * 获取mq发送端。
     *
     * @param region 区域
     * @param queueName 队列名称
     * @param mqType mq类型
     * @return 队列发送端
     */
    public static DLXProducer getOrCreate(String region, String queueName, String mqType) {

        // The type is prefixed to the region, for example "rabbitmq" + "hz". A RabbitMQ and a
        // RocketMQ producer for the same region and queue therefore get different keys.
        String key = QueueManager.getRealQueueName(mqType + region, queueName);// rocket 和 rabbit 单独对应缓存
        DLXProducer producer = publisherPool.get(key);
        if (producer == null) {
            // The second lookup under the lock stops two threads that both missed from creating
            // two producers. When creation throws, nothing is cached, and the next call tries
            // again.
            synchronized (DLXProducerFactory.class) {
                producer = publisherPool.get(key);
                if (producer == null) {
                    producer = createSimpleProducer(region, queueName, mqType);
                    publisherPool.put(key, producer);
                }
            }
        }
        return producer;
    }

    private static DLXProducer createSimpleProducer(String region, String queueName, String mqType) {
        if (region == null) {
            throw new KDException(BosErrorCode.mqServerConfiguration, new Object[]{"region cannot been null "});
        }
        MQInit.waitForMQFinishInit(region);

        QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueName);
        // A queue without a definition for this region is rejected before any connection is made.
        if(def == null) {
            throw new KDException(BosErrorCode.mqServerConfiguration, new Object[]{"queue not configured for " + region + "/" + queueName});
        }

        // The comparison is exact and case-sensitive. A null type or any other text, such as
        // "rocketmq", yields a RocketMQ producer.
        if("rabbitmq".equals(mqType)){
            return createRabbitProducer(region, queueName);
        }else{
            return createRocketProducer(region, queueName);
        }
    }

    private static DLXProducer createRabbitProducer(String region, String queueName){
        try {
            return new DLXRabbitDLXProducer(region, queueName);
        }catch(Exception | Error t) {//这里拦截下Error
            ExceptionLogger.log("RabbitFactory.createSimplePublisher error", t);
            throw new KDException(t,BosErrorCode.rabbitmqException, new Object[]{"error when create publisher"});
        }
    }

    private static DLXProducer createRocketProducer(String region, String queueName){

        // Connection details come from the region's own dead-letter server key, or from
        // mq.dlx.server when the region has none.
        String dlxServerKey = DLXConfig.getDLXServerKey(region);
        RocketInfo rocketInfo = RocketmqFactory.getRocketInfo(dlxServerKey);
        try {
            // The producer group is derived from the vhost and the queue name with "-dlx"
            // appended. The ACL hook carries the configured username and password.
            DefaultMQProducer producer = new DefaultMQProducer(ProducerFactory.getTopicAndGroupName(rocketInfo.getVhost(),
                            queueName + "-dlx"), ProducerFactory.getAclRPCHook(rocketInfo.getUsername(),
                            rocketInfo.getPassword()));
            producer.setNamesrvAddr(rocketInfo.getHost());
            producer.start();
            return new DLXRocketDLXProducer(producer, rocketInfo.getVhost(), queueName);
        } catch (MQClientException e) {
            throw new KDException(e, BosErrorCode.rocketmqException, new Object[]{"ProducerFactory.getProducer can't get producer" + e.getMessage()});
        }catch(Exception t) {
            ExceptionLogger.log("RocketFactory.createSimplePublisher error", t);
            throw new KDException(t, BosErrorCode.rocketmqException, new Object[]{"error when create publisher,region:" + region + ",queueName:" + queueName});
        }
    }
}
