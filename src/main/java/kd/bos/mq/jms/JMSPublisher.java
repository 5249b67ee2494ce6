/*
 * Publishes messages to one JMS queue over a session this publisher owns. Every public publish
 * variant ends in publish0, which applies the rate limiter and the gray-release check and wraps
 * the body in a Message with request context, id and time. publish0 then hands the message to the
 * distributed-transaction layer, records it with the DB transaction, or encodes it and sends it.
 * Delayed messages go through JMSDelayManager. Immediate ones use a producer that is created on
 * the session at the first send and kept for later sends. The transaction hooks are empty, and
 * every partition-key variant throws.
 */
package kd.bos.mq.jms;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.constant.SceneCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class JMSPublisher extends PublisherSupport {

    private static Log logger = LogFactory.getLog(JMSPublisher.class);

    /**
     * 用来统计publish耗时
     */
    private static final String JMS_TRACE_NAME = "JMSPublisher";
    
    private String queueRealName;
    
    private String region;

    private String vHostQueueName;

    private Session session;

    /**
     * Stays null until the first immediate send or confirm; close() closes it only if it was
     * created.
     */
    private MessageProducer producer;

    /**
     * The vhost-qualified name is fixed at construction and used for the payload check and delay
     * sends.
     */
    public JMSPublisher(Session session, String queueRealName, String region){

        super(false);
        this.vHostQueueName = JMSSessionFactory.getVHostQueueName(region, queueRealName);
        this.session = session;
        this.queueRealName = queueRealName;
        this.region = region;

    }

    @Override
    protected void _beginTrans() {
        //暂时不需要实现
    }

    @Override
    protected void _commitTrans() {
        //暂时不需要实现
    }

    @Override
    protected void _rollbackTrans() {
        //暂时不需要实现
    }

    @Override
    public void publish(byte[] message){
        publish0(message);
    }
    
    @Override
    public void publish(String message){
        publish0(message);
    }

    @Override
    public void publish( Object message){
        publish0(message);
    }

    @Override
    public void publishInDbTranscation(Object message){
        publishInDbTranscation(null, message);
    }
    
    @Override
    public void publishInDbTranscation(String routKey, Object message){
        // -1 seconds means no delay is asked for; it passes through to installDelayInfo.
        publishDelayInDbTranscation(routKey, message, -1);
    }
    
    private void publishDelayInDbTranscation(String routKey, Object message, int seconds) {
        // A route key already written in the current DB transaction wins over the caller's. For
        // example, publishInDbTranscation(msg) with no written key passes null, and publish0 then
        // throws "routKey can not be null".
        String writtenRouteKey = TX.getWrittenRouteKey();
        publish0(message, null, true, writtenRouteKey == null ? routKey : writtenRouteKey, seconds);
    }
    
    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        publishDelayInDbTranscation(null, message, seconds);
    }
    
    @Override
    public void publishDelay(Object message, int seconds) {
        publish0(message, null, false, null, seconds);
    }
    
    private void publish0(Object message){
        publish0(message, null, false, null);
    }

    private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
        publish0(body, consumeSynchronizeTag, indbtrans, routeKey, -1);
    }
    
    private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey, int seconds) {
        
    	// 这里做的是限流，采用抛出异常的方式
        Limiter.checkAndRecord(SceneCode.MQ.getCode());

        if (!isCanPublishMessage(queueRealName)) {
            throw new KDException(BosErrorCode.jmsmqException ,"The current node has been discarded due to grayscale completion,queue name is " + queueRealName);
        }
        try (TraceSpan span = Tracer.create(JMS_TRACE_NAME, "publish0", true)) {
            // The tag records the name as it was passed in, before the line below normalizes it.
            span.addTag("queueName", queueRealName);
            // The normalized name is written back to the field, so later sends, producer creation
            // and $$publishConfirm all use it. vHostQueueName, built in the constructor, is not
            // recomputed.
            queueRealName = getStandardQueue(queueRealName);
            Message message = toMessage(body);
            message.setConsumeSynchronizeTag(consumeSynchronizeTag);
            
            if(indbtrans) {
                if(routeKey == null) {
                    throw new KDException(BosErrorCode.sQLConnection ,"routKey  can  not be null");
                }
                if (KdtxSupport.isDtxEnable()) {
                    // With DTX on, the message is only registered with the distributed transaction
                    // and the call returns here, skipping delay setup, encoding and sending.
                    startDTXAndRegistry(message, routeKey, region, queueRealName);
                    return;
                } else {
                    // Without DTX, the message is recorded against the route key and is still sent
                    // right away below.
                    recordMqTrans(routeKey, message);
                }
            }

            DelayControlManager.installDelayInfo(message,seconds);

            byte[] bytes =  MessageSerde.get().encode(message);
            // The payload size is checked against the vhost-qualified name before any JMS message
            // is created.
            checkPayload(bytes,vHostQueueName);

            BytesMessage bytesMessage = session.createBytesMessage();
            bytesMessage.writeBytes(bytes);

            // Whether the send is delayed depends on the start delivery time that installDelayInfo
            // set above, not on seconds directly.
            if (message.getStartDeliverTime() > 0) {
                JMSDelayManager.publishDelayMessage(bytesMessage, seconds, region, vHostQueueName, queueRealName);
            } else {
                if (producer == null) {
                    producer = JMSProducerFactory.getProducer(session, region, queueRealName);
                }
                // Every immediate send carries the real queue name in the "tag" string property.
                bytesMessage.setStringProperty("tag", queueRealName);
                producer.send(bytesMessage);
            }
        } catch (Exception e) {
            logger.error(e);
            // Every failure inside the try, including the route-key KDException above, is logged
            // and wrapped again with the cause's message.
            throw new KDException(e,BosErrorCode.jmsmqException ,"can't send,the reason is "+e.getMessage());
        }
    }
    
    @Override
    public void $$publishConfirm(byte[] message) {
        try {
            if (producer == null) {
                producer = JMSProducerFactory.getProducer(session, region, queueRealName);
            }
            BytesMessage bytesMessage = session.createBytesMessage();
            bytesMessage.writeBytes(message);
            bytesMessage.setStringProperty("tag", queueRealName);
            producer.send(bytesMessage);
        } catch (Exception e) {
            logger.error("$$publishConfirm error", e);
            throw new KDException(e, BosErrorCode.jmsmqException,"can't publish");
        }
    }

    private Message toMessage(Object body){
        Message message = new Message();
        message.setBody(body);
        RequestContext rc = RequestContextCreator.createForMQ();
        message.setRequestContext(rc);
        // Each message gets a fresh long id from IDService and the current message time.
        message.setInnerId(IDService.get().genLongId());
        message.setMessageTime();
        return message;
    }

    @Override
    public void publish(Object message, String partitionKey){
        throw new KDException(BosErrorCode.jmsmqException,"SimplePublisher can't publish message with partitionKey directly!");
    }
    
    @Override
    public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
        throw new KDException(BosErrorCode.jmsmqException,"SimplePublisher can't publishInDbTranscation with partitionKey directly !");
    }
    
    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        throw new KDException(BosErrorCode.jmsmqException,"SimplePublisher can't publishDelay message with partitionKey directly!");
    }

    @Override
    public void close(){
        try {
            // The producer is closed before its session; a JMSException from either is rethrown as
            // KDException.
            if(producer!=null) {
                producer.close();
            }
            session.close();
        } catch (JMSException e) {
            throw new KDException(BosErrorCode.jmsmqException, "close error", e);
        }
    }
    
}
