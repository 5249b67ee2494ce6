/*
 * Sends messages that reach a target queue only after a fixed delay, using RabbitMQ per-queue
 * message TTL and dead-lettering. Before each publish, delayMessagePreDeal declares the topology
 * once per interval and target pair in this JVM: two durable topic exchanges, a TTL queue named
 * after the interval and bound to the delay exchange, and a binding from the dead-letter exchange
 * to the target queue. The message then goes to the delay exchange and sits in the TTL queue. When
 * its TTL runs out, the broker republishes it to the dead-letter exchange under the same routing
 * key, and that key matches the target queue's binding. The confirm variant also waits for the
 * broker's publisher confirm.
 */
package kd.bos.mq.delay;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.support.QueueManager;

/**
 * 延时队列管理类
 */
public class RabbitMQDelayManager {


    /**
     * Every delayed message is published here and routed by interval name to that interval's TTL
     * queue.
     */
    private static final String DELAY_EXCHANGE = "delayQueueExchange";

    /**
     * The TTL queues name this exchange as their dead-letter target, so expired messages arrive
     * here.
     */
    private static final String DEAD_LETTER_EXCHANGE = "dlxExchange";

    private static final String TTL_QUEUE_SUFFIX = "_ttlQueue";

    private static final String DELAY_EXCHANGE_BINDING_KEY_SUFFIX = ".#";

    /**
     * With interval "m1" and target "orders", the key "m1.orders" matches the delay binding "m1.#"
     * and the dead-letter binding "*.orders".
     */
    private static final String DEAD_LETTER_EXCHANGE_BINDING_KEY_PREFIX = "*.";

    private static final String PUBLISH_ROUTE_KEY_SEPARATOR = ".";

    /**
     * Remembers which interval/queue pairs were already declared in this JVM. It is read and
     * written only in the synchronized delayMessagePreDeal.
     */
    private static Set<String> preDealCache = new HashSet<>();


    /**
     * Declaring again with the same arguments is accepted by the broker, so running this on every
     * new cache key is harmless.
     */
    private static void initDelayAndDeadLetterExchange(Channel channel) throws IOException {

        channel.exchangeDeclare(DELAY_EXCHANGE, BuiltinExchangeType.TOPIC, true, false, null);

        channel.exchangeDeclare(DEAD_LETTER_EXCHANGE, BuiltinExchangeType.TOPIC, true, false, null);
    }

    /**
     * 创建 延时队列 与延时交换器绑定
     * @param channel
     * @param metaTime 时间区间
     * @throws IOException
     */
    private static void initTTLQueue(Channel channel, MetaTime metaTime) throws IOException {

        // All TTL queues share one max length cap, and the TTL comes from the interval's
        // getMillis.
        Map<String, Object> ttlQueueArg = new HashMap<>();
        ttlQueueArg.put("x-message-ttl", metaTime.getMillis());
        ttlQueueArg.put("x-dead-letter-exchange", DEAD_LETTER_EXCHANGE);
        ttlQueueArg.put("x-max-length", QueueManager.DEFAULT_QUEUE_MAXlENGTH);

        // The queue is durable, not exclusive and not auto-deleted, so queued delayed messages
        // outlive publisher restarts.
        channel.queueDeclare(metaTime.getName() + TTL_QUEUE_SUFFIX, true, false, false, ttlQueueArg);

        channel.queueBind(metaTime.getName() + TTL_QUEUE_SUFFIX, DELAY_EXCHANGE, metaTime.getName() + DELAY_EXCHANGE_BINDING_KEY_SUFFIX);
    }

    /**
     * 绑定 死信队列  与 死信交换器，此处使用目标队列名称作为死信的路由键名称
     * @param channel
     * @param targetQueue
     * @throws IOException
     */
    private static void dlxBindTargetQueue(Channel channel, String targetQueue) throws IOException {

        // The target queue must already exist, because this only binds it and does not declare it.
        channel.queueBind(targetQueue, DEAD_LETTER_EXCHANGE, DEAD_LETTER_EXCHANGE_BINDING_KEY_PREFIX + targetQueue);
    }

    /**
     * 延迟消息预处理
     * @param channel
     * @param targetQueue
     * @param metaTime
     * @throws IOException
     */
    private static synchronized void delayMessagePreDeal(Channel channel, String targetQueue, MetaTime metaTime) throws IOException {
        // Both declares and the binding have to exist before the first publish. Otherwise the
        // delay exchange has no queue to route to, and the message is dropped.
        String cacheKey = metaTime.getName() + targetQueue;
        // The key is added only after the declares ran; if a declare throws, the next publish
        // declares again. Other threads wait, so none publishes before the topology exists.
        if(!preDealCache.contains(cacheKey)){
            initDelayAndDeadLetterExchange(channel);

            initTTLQueue(channel, metaTime);

            dlxBindTargetQueue(channel, targetQueue);

            preDealCache.add(cacheKey);
        }
    }

    /**
     * 拼接路由键：时间区间名.目标队列名
     * @return
     */
    private static String assembleRoutingKey(String targetQueue, MetaTime metaTime) {
        // For interval "m1" and target "orders" the result is "m1.orders".
        return metaTime.getName() + PUBLISH_ROUTE_KEY_SEPARATOR + targetQueue;
    }

    public static void publishDelayMessage(byte[] bytes, Channel channel, String targetQueue, MetaTime metaTime) throws IOException {

        delayMessagePreDeal(channel, targetQueue, metaTime);

        // Delivery mode 2 marks the message persistent, so it survives a broker restart in the
        // durable TTL queue.
        AMQP.BasicProperties p = new AMQP.BasicProperties().builder().deliveryMode(2).build();

        String routingKey = assembleRoutingKey(targetQueue, metaTime);

        channel.basicPublish(DELAY_EXCHANGE, routingKey, p, bytes);
    }


    public static void publishDelayMessageConfirmModel(byte[] bytes, Channel channel, String targetQueue, MetaTime metaTime) throws IOException, TimeoutException, InterruptedException {

        delayMessagePreDeal(channel, targetQueue, metaTime);

        AMQP.BasicProperties p = new AMQP.BasicProperties().builder().deliveryMode(2).build();

        String routingKey = assembleRoutingKey(targetQueue, metaTime);

        // This puts the channel in confirm mode. waitForConfirms needs that mode, since it waits
        // for confirms of everything published on this channel.
        channel.confirmSelect();

        channel.basicPublish(DELAY_EXCHANGE, routingKey, p, bytes);

        // Waits up to mq.publish.confirm.timeout milliseconds (60000 by default), and a false
        // result becomes a KDException.
        if (!channel.waitForConfirms(Long.getLong("mq.publish.confirm.timeout", 60000))) {
            throw new KDException(BosErrorCode.rabbitmqException, new Object[]{"publish fail: wait for confirm timeout"});
        }
    }
}
