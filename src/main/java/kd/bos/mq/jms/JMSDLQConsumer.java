/*
 * Listens on a dead-letter queue and forwards each expired delay message to the region and queue
 * named in its targetRegion and targetQueue properties, then acknowledges it through the
 * dead-letter session.
 */
package kd.bos.mq.jms;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class JMSDLQConsumer implements MessageListener {
    private static final Log logger = LogFactory.getLog(JMSDLQConsumer.class);
    private Session deadLetterSession;
    JMSDLQConsumer(Session deadLetterSession){
        this.deadLetterSession = deadLetterSession;
    }

    @Override
    public void onMessage(Message message) {

        try {
            if(message instanceof BytesMessage){
                resend((BytesMessage)message);
            }
            else{
                // Non-bytes messages are acknowledged without forwarding.
                message.acknowledge();
            }
        } catch (Exception e) {
            logger.error("MQError:message wrong type, auto discard happen error",e);
        }
    }

    private void resend(BytesMessage message) throws JMSException {
        Session session= null;
        // Only JMSException triggers recover; other exceptions skip it and reach onMessage, which
        // logs them.
        try{
            String region = message.getStringProperty(JMSDelayManager.ORIGIN_REGION);
            String queue = message.getStringProperty(JMSDelayManager.ORIGIN_QUEUE);
            // If either property is missing the message is still acknowledged below, so it is
            // dropped unforwarded.
            if(StringUtils.isNotEmpty(region) && StringUtils.isNotEmpty(queue)){
                session = JMSSessionFactory.getSession(region, false);
                MessageProducer messageProducer = JMSProducerFactory.getProducer(session,queue);
                messageProducer.send(message);
            }
            message.acknowledge();
        }catch (JMSException je){
            // 发送或者ack异常，调用session recover，告诉服务器消息没有消费成功
            deadLetterSession.recover();
        }finally{
            // A close error here leaves resend as a JMSException, logged by onMessage.
            if(session!=null){
                session.close();
            }
        }
    }
}
