/*
 * Sends dead letters to RocketMQ through a producer that DLXProducerFactory has already created
 * and started. Each send encodes the message and addresses the topic that ProducerFactory derives
 * from the vhost and queue name, with tag "*". close shuts the producer down.
 */
package kd.bos.mq.dlx;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.remoting.exception.RemotingException;

public class DLXRocketDLXProducer implements DLXProducer {

    private DefaultMQProducer producer;

    private String vhost;

    private String queueName;

    public DLXRocketDLXProducer(DefaultMQProducer producer, String vhost, String queueName) {
        this.producer = producer;
        this.vhost = vhost;
        this.queueName = queueName;
    }

    @Override
    public void send(Message message) {
        byte[] bytes = MessageSerde.get().encode(message);

        try {
            // The topic uses the plain queue name, while the factory built the producer group from
            // the queue name with "-dlx" appended.
            String groupAndTopicName = ProducerFactory.getTopicAndGroupName(this.vhost, this.queueName);
            org.apache.rocketmq.common.message.Message rocketMessage = new org.apache.rocketmq.common.message.Message(
                    groupAndTopicName, "*", bytes);
            // A synchronous send, so the listed exceptions surface here rather than in a callback.
            producer.send(rocketMessage);
        } catch (MQClientException | MQBrokerException | InterruptedException | RemotingException e) {
            // The send failure is logged and thrown, so the caller does not take the message as
            // delivered.
            ExceptionLogger.warn("migrate message fail,the message has been saved in the database");
            throw new KDException(e, BosErrorCode.rocketmqException, new Object[]{"send message error"});
        }
    }

    public void close(){
        // After shutdown this instance can no longer send.
        producer.shutdown();
    }
}
