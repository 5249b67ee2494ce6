/*
 * Creates message producers on a caller's session for a queue destination, always set to
 * persistent delivery. One overload takes a region and a real name and lets JMSQueueDeclare add
 * the vhost qualification. The other takes a name that is already final. Both give the session to
 * the "jms" declarer before they resolve the destination. Both log any failure and rethrow it as
 * KDException.
 */
package kd.bos.mq.jms;

import javax.jms.DeliveryMode;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueDeclare;

public class JMSProducerFactory {

    private static Log logger = LogFactory.getLog(JMSProducerFactory.class);

    public static MessageProducer getProducer(Session session, String region, String queueRealName) {
        try {
            JMSQueueDeclare queueDeclarer = (JMSQueueDeclare)QueueDeclare.get("jms");
            queueDeclarer.setSession(session);
            // The declarer adds the vhost qualification and declares the queue on first use.
            Queue queue = queueDeclarer.getDestination(region, queueRealName);
    		
            // The producer is bound to the caller's session, so closing it stays with the caller.
            MessageProducer producer = session.createProducer(queue);
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            return producer;
        } catch (Exception e) {
            logger.error("create producer error", e);
            throw new KDException(e, BosErrorCode.jmsmqException , "error when create producer,region:"+region+",queueName:"+queueRealName);
        }
    }

    public static MessageProducer getProducer(Session session, String finalQueueName) {
        try {
            JMSQueueDeclare queueDeclarer = (JMSQueueDeclare)QueueDeclare.get("jms");
            queueDeclarer.setSession(session);
            // The name is used exactly as given, with no vhost prefix added.
            Queue queue = queueDeclarer.getDestination(finalQueueName);
            MessageProducer producer = session.createProducer(queue);
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            return producer;
        } catch (Exception e) {
            logger.error("create producer error", e);
            throw new KDException(e, BosErrorCode.jmsmqException , "error when create producer,queueName:"+finalQueueName);
        }
    }
}
