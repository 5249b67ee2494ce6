package kd.bos.mq.jms;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Helpers for JMS message bodies.
 */
public class JMSMessageUtil {

    private JMSMessageUtil() {
    }

    /**
     * Copies the whole body of a received bytes message, from its start whatever was read before,
     * so it can be decoded or re-sent on another session.
     */
    public static byte[] covertBytes(BytesMessage message) throws JMSException {
        message.reset();
        // An empty body gives an empty array with nothing read.
        byte[] body = new byte[(int) message.getBodyLength()];
        if (body.length > 0) {
            message.readBytes(body);
        }
        return body;
    }
}
