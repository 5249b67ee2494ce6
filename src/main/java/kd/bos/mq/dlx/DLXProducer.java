/*
 * Contract for sending one message to a dead-letter destination queue.
 */
package kd.bos.mq.dlx;

import kd.bos.mq.support.Message;

public interface DLXProducer {
    void send(Message message);
}
