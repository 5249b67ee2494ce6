// Stand-in for the platform's in-JVM lightweight MQ publisher: wraps the body in the module's
// Message (the caller's RequestContext, an inner id, the start deliver time of a delay), encodes it
// with MessageSerde and puts it on the FakeQueue of the real queue name, where the
// RabbitConsumerFake of that queue takes it. Publishing inside a kd.bos.db.tx transaction puts the
// message when that transaction commits, and drops it when it rolls back.
package kd.bos.fake.mq;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

public class RabbitPublisherFake implements MessagePublisher {

    private final String region;
    private final String queueName;
    private final FakeQueue queue;

    public RabbitPublisherFake(String region, String realQueueName) {
        this.region = region;
        this.queueName = realQueueName;
        this.queue = FakeQueue.get(realQueueName);
    }

    @Override
    public void publish(byte[] message) {
        send(message, -1, false);
    }

    @Override
    public void publish(String message) {
        send(message, -1, false);
    }

    @Override
    public void publish(Object message) {
        send(message, -1, false);
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        send(message, seconds, false);
    }

    @Override
    public void publishInDbTranscation(Object message) {
        send(message, -1, true);
    }

    @Override
    public void publishInDbTranscation(String routeKey, Object message) {
        send(message, -1, true);
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        send(message, seconds, true);
    }

    // An already-encoded Message, put as it is.
    @Override
    public void $$publishConfirm(byte[] message) {
        Message decoded = MessageSerde.get().decode(message);
        queue.put(message, decoded.getStartDeliverTime(), false);
    }

    @Override
    public void publish(Object message, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, "SimplePublisher can't publish message with partitionKey directly!");
    }

    @Override
    public void publishInDbTranscation(String routeKey, Object message, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, "SimplePublisher can't publishInDbTranscation  with partitionKey directly!");
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, "SimplePublisher can't publishDelay message with appId directly!");
    }

    @Override
    public void close() {
    }

    private void send(Object body, int seconds, boolean inDbTransaction) {
        Message message = new Message();
        message.setBody(body);
        message.setMessageTime();
        message.setInnerId(ID.genLongId());
        message.setRequestContext(RequestContextCreator.createForMQ());
        message.setRegion(region);
        message.setRealQueueName(queueName);
        DelayControlManager.installDelayInfo(message, seconds);
        byte[] bytes = MessageSerde.get().encode(message);
        if (inDbTransaction && TX.inTX()) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    queue.put(bytes, message.getStartDeliverTime(), false);
                }

                @Override
                public void onRollbacked() {
                }
            });
        } else {
            queue.put(bytes, message.getStartDeliverTime(), false);
        }
    }
}
