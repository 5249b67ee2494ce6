/*
 * Consumes one delay queue and moves each message on once it is due. start() opens a listener
 * session for a server key and registers this object on the queue named after one MetaTime.
 * onMessage then reads the target region, target queue, tag and two timestamps that the manager
 * stored as properties. A message that is due is sent to its target queue. One that has sat in
 * this queue for the queue's full duration is republished to a delay queue for its remaining
 * seconds, and any other is left unacknowledged and redelivered through recover(). stop() closes
 * the listener session, which ends delivery.
 */
package kd.bos.mq.jms.delay;

import java.util.concurrent.locks.LockSupport;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.jms.JMSMessageUtil;
import kd.bos.mq.jms.JMSProducerFactory;
import kd.bos.mq.jms.JMSQueueDeclare;
import kd.bos.mq.jms.JMSSessionFactory;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.util.StringUtils;

public class JMSInnerDelayConsumer implements MessageListener {
    private static final Log logger = LogFactory.getLog(JMSInnerDelayConsumer.class);
    private String serverKey;
    private String queueName;
    private Session delaySession;
    /**
     * Time in milliseconds a message may stay in this queue before it is moved to a queue that
     * fits its remaining delay; the manager sets it from MetaTime.getMillis().
     */
    private int millsDuration;

    public JMSInnerDelayConsumer(String serverKey, String queueName, int duration) {
        this.serverKey = serverKey;
        this.queueName = queueName;
        this.millsDuration = duration;
    }

    @Override
    public void onMessage(Message message) {
        try {
            if (message instanceof BytesMessage) {
                this.dispatch((BytesMessage) message);
            } else {
                // Anything other than a BytesMessage has no body to forward, so it is acknowledged
                // and so dropped.
                message.acknowledge();
            }
        } catch (Exception e) {
            // Catches failures that dispatch does not handle, such as runtime errors, and only
            // logs them; the message is then neither acknowledged nor recovered here.
            logger.error("MQError:message wrong type, auto discard happen error", e);
        }
    }

    private void dispatch(BytesMessage bytesMessage) throws JMSException {
        Session session = null;
        try {

            String region = bytesMessage.getStringProperty("targetRegion");
            String finalQueueName = bytesMessage.getStringProperty("targetQueue");
            String originTag = bytesMessage.getStringProperty(JMSInnerDelayManager.ORIGIN_TAG);
            long startDeliverTime = bytesMessage.getLongProperty(JMSInnerDelayManager.START_DELIVER_TIME);
            long enterQueueTime = bytesMessage.getLongProperty(JMSInnerDelayManager.ENTER_QUEUE_TIME);
            // True once the message has spent at least millsDuration in this queue, e.g. it
            // entered 6000 ms ago and the queue lasts 5000 ms.
            boolean queueTimeout = System.currentTimeMillis() - enterQueueTime >= this.millsDuration;
            // True once the delivery time is reached; in the branch below this check wins over
            // queueTimeout.
            boolean messageTimeout = System.currentTimeMillis() - startDeliverTime >= 0;
            // Rounded up to whole seconds, so a hop never delivers early; 4500 ms left gives 5.
            int remainSeconds = (int) ((startDeliverTime - System.currentTimeMillis() + 999) / 1000);
            // Only the body is copied, so the new message carries none of the old properties, and
            // sendTarget and publishDelayMessage set the ones they need.
            byte[] body = JMSMessageUtil.covertBytes(bytesMessage);
            //在独立的session上用原消息体重新创建消息
            session = JMSSessionFactory.getSessionByServerKey(this.serverKey, false);
            BytesMessage bytesMessageNew = session.createBytesMessage();
            bytesMessageNew.writeBytes(body);
            // Without both a target region and a target queue nothing is forwarded, yet the
            // message is still acknowledged below, which drops it.
            if (StringUtils.isNotEmpty(region) && StringUtils.isNotEmpty(finalQueueName)) {
                // Example: a message due 4500 ms from now that entered 6000 ms ago in a 5000 ms
                // queue gives messageTimeout false and queueTimeout true, so it is republished
                // with remainSeconds 5.
                if (messageTimeout) {
                    //超时状态直接投放到正常的消息队列中
                    this.sendTarget(bytesMessageNew, region, finalQueueName, originTag);
                } else if (queueTimeout) {
                    //超时状态直接投放到延迟队列中
                    JMSInnerDelayManager.publishDelayMessage(bytesMessageNew, remainSeconds, region,
                            finalQueueName, originTag);
                } else {
                    // Not yet due: wait half a second, then recover the listener session so the
                    // broker redelivers the unacknowledged message and the checks run again.
                    LockSupport.parkNanos(500 * 1000 * 1000);
                    this.delaySession.recover();
                    return;
                }
            }
            // Reached only after forwarding succeeded; a JMSException from either send skips this
            // and leads to recover, so the message is redelivered rather than lost.
            bytesMessage.acknowledge();
        } catch (JMSException e) {
            this.delaySession.recover();
            return;
        } finally {
            if (session != null) {
                // Closes only the session used to build the new message; the send paths open their
                // own sessions.
                session.close();
            }
        }

    }

    /**
     * 发送到目标队列
     * @param bytesMessage
     * @param region
     * @param finalQueueName
     * @param originTag
     * @throws JMSException
     */
    private void sendTarget(BytesMessage bytesMessage, String region, String finalQueueName, String originTag)
            throws JMSException {
        Session session = null;
        try {
            // Takes a session for the target region rather than for this consumer's server key, so
            // the message is forwarded to that region.
            session = JMSSessionFactory.getSession(region, false);
            // Puts back the tag read from the targetTag property, as the copied message has no
            // properties of its own.
            bytesMessage.setStringProperty("tag", originTag);
            MessageProducer messageProducer = JMSProducerFactory.getProducer(session, finalQueueName);
            messageProducer.send(bytesMessage);
            messageProducer.close();
            session.close();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * 开启延迟队列里消息的消费者
     * @throws JMSException
     */
    public void start() throws JMSException {
        // Kept in a field because dispatch recovers this session and stop closes it.
        this.delaySession = JMSSessionFactory.getSessionByServerKey(this.serverKey, false);
        JMSQueueDeclare queueDeclarer = (JMSQueueDeclare) QueueDeclare.get("jms");
        queueDeclarer.setSession(this.delaySession);
        Queue destination = queueDeclarer.getDestination(JMSInnerDelayManager.delayRegion, this.queueName);
        MessageConsumer consumer;
        // When selectors are enabled for the server key, only messages that match the selector
        // built from this queue's name reach the listener.
        if (JMSSessionFactory.enableSelectorByServerKey(this.serverKey)) {
            consumer = this.delaySession.createConsumer(destination, JMSSessionFactory.getSelector(this.queueName));
        } else {
            consumer = this.delaySession.createConsumer(destination);
        }
        consumer.setMessageListener(this);
    }

    /**
     * 停止延迟队列
     * @throws JMSException
     */
    public void stop() throws JMSException {
        if (this.delaySession != null) {
            this.delaySession.close();
        }
    }

    public String getQueueName() {
        return this.queueName;
    }

    public String getServerKey() {
        return this.serverKey;
    }
}
