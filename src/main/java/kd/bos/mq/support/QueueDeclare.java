/*
 * Pluggable queue-declaration contract. Implementations are chosen by type name through an
 * extension factory; each declares a queue for an app with durability and extra arguments, and
 * builds the Consumer that delivers that queue's messages to a MessageConsumer.
 */
package kd.bos.mq.support;

import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

/**
 * 声明队列(DECLARE queue_name)
 */
public interface QueueDeclare {

    /**
     * Interface fields are implicitly static and final, so every get call uses this one factory.
     */
    ExtensionFactory<QueueDeclare> queueDeclareFactory = ExtensionFactory.getExtensionFacotry(QueueDeclare.class);

    public static QueueDeclare get(String type) {
        return queueDeclareFactory.getExtension(type);
    }

    /**
     * 声明队列
     */
    void queueDeclare(String appId, String queueName, boolean durable, Map<String, Object> arguments);

    Consumer getConsumer(String appId, String queueName, QueueDef queueDef, ConsumerDef consumerDef, MessageConsumer messageConsumer);

}
