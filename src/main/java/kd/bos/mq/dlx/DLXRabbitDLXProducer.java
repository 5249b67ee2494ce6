package kd.bos.mq.dlx;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;

public class DLXRabbitDLXProducer implements DLXProducer {

    private String queueName;

    private String region;

    /**
     * The queue is declared on the first send for this instance; other sends wait until it is
     * declared. If that declare throws, the flag stays false and the next send declares again.
     */
    private AtomicBoolean declared = new AtomicBoolean();

    protected DLXRabbitDLXProducer(String region, String queueName) {
        this.region = region;
        this.queueName = queueName;
    }

    @Override
    public void send(Message message) {
        byte[] bytes = MessageSerde.get().encode(message);

        // A fresh channel is opened and closed for every send; the connection is shared per
        // dead-letter server (mq.dlx.server.<region> or mq.dlx.server).
        try (Channel channel = getChannel(this.region)) {

            if (!declared.get()) {
                synchronized (declared) {
                    if (!declared.get()) {
                        dlxQueueDeclare();
                        declared.set(true);
                    }
                }
            }
            AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
            builder.deliveryMode(2);
            AMQP.BasicProperties p = builder.build();
            // Uses the default exchange, so the routing key is the queue name itself.
            channel.basicPublish("", this.queueName, p, bytes);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{"send message error"});
        }
    }

    public static Channel getChannel(String region) throws IOException {
        Connection con = RabbitmqFactory.getConnection(DLXConfig.getDLXServerKey(region));
        return con.createChannel();
    }

    private void dlxQueueDeclare(){
        Map<String, Object> args = new HashMap<String, Object>(8);
        // The queue definition is looked up with an empty region. A null definition would throw
        // NullPointerException here, outside the try block.
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", this.queueName);
        boolean duration = queueDef.isDuration();
        // The declares run on channels of their own, since a failed declare closes its channel;
        // the send's channel stays open for the publish.
        try (Channel channel = getChannel(this.region)) {
            int maxQueueLength = queueDef.getMaxQueueLength();
            // Values of 0 or less, or above 1,000,000, are clamped to 1,000,000.
            if (maxQueueLength <= 0 || maxQueueLength > DLXConfig.QUEUE_MAX_LENGTH){
                maxQueueLength = DLXConfig.QUEUE_MAX_LENGTH;
            }
            args.put("x-max-length", maxQueueLength);
            channel.queueDeclare(this.queueName, duration , false, false, args);
        } catch (Exception e) {
            if (e.getCause() != null && e.getCause() instanceof ShutdownSignalException) {
                ShutdownSignalException sse = (ShutdownSignalException) e.getCause();
                if (sse != null && sse.getMessage() != null
                        && sse.getMessage().indexOf("inequivalent arg 'x-max-length'") > 0) {
                    try (Channel channel = getChannel(this.region)) {
                        // The queue is dropped and recreated, with its messages lost, only when
                        // the existing one has no x-max-length at all. Other mismatches are
                        // silently accepted.
                        if(sse.getMessage().indexOf("but current is none") > 0) {
                            channel.queueDelete(this.queueName);
                            channel.queueDeclare(this.queueName, duration, false, false, args);
                        }
                    } catch (Exception e1) {
                        ExceptionLogger.log("queueDeclare", e1);
                        // The queue may be dropped and not declared again: the send fails, and
                        // the next one declares again.
                        throw new KDException(e1, BosErrorCode.rabbitmqException, new Object[0]);
                    }
                    return;
                }
            }
            throw new KDException(e, BosErrorCode.rabbitmqException, new Object[0]);
        }
    }
}
