/*
 * Routes each publish call to either the failover MQ publisher or the origin publisher, based on
 * the queue's move status in FailoverQueueManager. Before every call it registers the queue if it
 * is new and, unless the queue is already marked moved, asks the failover MQ's count extension how
 * many messages are waiting. A count of zero marks the queue moved, locally and on other
 * instances, so that same call already goes to the origin publisher.
 */
package kd.bos.mq.failover;

import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;

public class FailoverPublisherWrapper implements MessagePublisher {
    private static final Log LOGGER = LogFactory.getLog(FailoverPublisherWrapper.class);
    //容灾MQ给的队列状态判定，依赖的扩展容器
    private static ExtensionFactory<FailoverMessageCount> messageCountExtensionFactory = ExtensionFactory.getExtensionFacotry(FailoverMessageCount.class);

    private String region;

    private String queueRealName;

    /**
     * Publisher for the region's normal MQ, used once the queue counts as moved.
     */
    private MessagePublisher originPublisher;

    /**
     * Publisher for the failover MQ, used while the queue is not yet marked SUCCESS.
     */
    private MessagePublisher failoverPublisher;

    public FailoverPublisherWrapper(String region, String queueRealName,MessagePublisher originPublisher, MessagePublisher failoverPublisher) {
        this.region = region;
        this.queueRealName = queueRealName;
        this.originPublisher = originPublisher;
        this.failoverPublisher = failoverPublisher;
    }

    /**
     * The count query runs on every publish until the queue is marked SUCCESS, so each call before
     * that pays for one count lookup.
     */
    private void beforePublish(){
        // An existing status is kept, since registerQueueName only adds names that are absent.
        if(!FailoverQueueManager.containsQueueName(queueRealName)) {
            FailoverQueueManager.registerQueueName(region, queueRealName);
        }
        //若已经迁移成功，就直接返回
        if(FailoverQueueManager.isMoveStatusSuccess(queueRealName)){
            return;
        }
        int count = messageCountExtensionFactory.getExtension(FailoverConfig.getMQType(region)).count(region, queueRealName);
        // For example, a count of 0 sets SUCCESS and broadcasts it, so the publish that follows
        // goes to originPublisher. A count of 5 only writes a log line, and the message goes to
        // failoverPublisher.
        if(count==0) {
            //容灾MQ,数量为0
            FailoverQueueManager.markMoveSuccess(queueRealName);
            FailoverBroadcastUtil.markMoveSuccess(queueRealName);
        }else {
            LOGGER.info("failoverCount is not zero,region:{},queueRealName:{},maybe not deploy consumer",
                    region,queueRealName);
        }
    }

    @Override
    public void publish(byte[] message) {
        beforePublish();
        // The status is read again after beforePublish, because that call may have just switched
        // it to SUCCESS.
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publish(message);
        }else {
            originPublisher.publish(message);
        }
    }

    @Override
    public void publish(String message) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publish(message);
        }else {
            originPublisher.publish(message);
        }
    }

    @Override
    public void publish(Object message) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publish(message);
        }else {
            originPublisher.publish(message);
        }
    }

    @Override
    public void publish(Object message, String partitionKey) {
        beforePublish();
        // The partition key is passed unchanged to whichever publisher is chosen.
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publish(message,partitionKey);
        }else {
            originPublisher.publish(message,partitionKey);
        }
    }

    @Override
    public void publishInDbTranscation(String routKey,Object message) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publishInDbTranscation(routKey,message);
        }else {
            originPublisher.publishInDbTranscation(routKey,message);
        }
    }

    @Override
    public void publishInDbTranscation(String routKey,Object message, String partitionKey) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publishInDbTranscation(routKey,message,partitionKey);
        }else {
            originPublisher.publishInDbTranscation(routKey,message,partitionKey);
        }
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            // The delay in seconds goes to the chosen publisher as given.
            failoverPublisher.publishDelay(message,seconds);
        }else {
            originPublisher.publishDelay(message,seconds);
        }
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publishDelay(message,seconds,partitionKey);
        }else {
            originPublisher.publishDelay(message,seconds,partitionKey);
        }
    }

    @Override
    public void $$publishConfirm(byte[] message) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.$$publishConfirm(message);
        }else {
            originPublisher.$$publishConfirm(message);
        }
    }

    @Override
    public void publishInDbTranscation(Object message) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publishInDbTranscation(message);
        }else {
            originPublisher.publishInDbTranscation(message);
        }
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        beforePublish();
        if(!FailoverQueueManager.isMoveStatusSuccess(queueRealName)) {
            failoverPublisher.publishDelayInDbTranscation(message,seconds);
        }else {
            originPublisher.publishDelayInDbTranscation(message,seconds);
        }
    }

    @Override
    public void close() {
        // Closes both publishers, the origin one first.
        originPublisher.close();
        failoverPublisher.close();
    }

    /**
     * Gives callers the origin publisher directly, without the move status check.
     */
    public MessagePublisher getOriginPublisher() {
        return originPublisher;
    }

}
