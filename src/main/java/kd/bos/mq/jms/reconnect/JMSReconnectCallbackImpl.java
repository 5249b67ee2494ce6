/*
 * Implements the reconnect hooks for one server key. onConnectionLost stops every queue consumer
 * and all delay consumers, closes and forgets the pooled connections of its key, and clears the
 * listened flag. tryReconnecting starts the consumers again, restarts the delay queues and starts
 * broadcasting.
 */
package kd.bos.mq.jms.reconnect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.jms.AbstractJMSProtocol;
import kd.bos.mq.jms.delay.JMSInnerDelayManager;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;

public class JMSReconnectCallbackImpl implements JMSReconnectCallback {
    private static Log logger = LogFactory.getLog(JMSReconnectCallbackImpl.class);
    /**
     * One callback per server key, reused each time getReconnectInstance is called for that key.
     */
    private static Map<String,JMSReconnectCallbackImpl> serverKeyConnectionCallback = new HashMap<>();
    private String serverKey;

    private JMSReconnectCallbackImpl(String serverKey) {
        this.serverKey = serverKey;
    }

    @Override
    public void onConnectionLost()  throws JMSException {
        logger.info("reconnect do onConnectionLost start ");
        QueueManager.getConsumers().forEach((key, con) -> {
            Consumer consumer = (Consumer)con;
            consumer.$$stop();
        });
        // Stops the delay consumers of every server key, not only this one.
        JMSInnerDelayManager.stop();
        HashSet<Connection> connections = AbstractJMSProtocol.getPooledConnections(this.serverKey);
        if (connections != null && connections.size() != 0) {
            for (Connection connection : connections) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
            // Close failures are ignored, so every connection in the set is tried before the set
            // is cleared.
            connections.clear();
        }
        AbstractJMSProtocol.listened.compareAndSet(true,false);
        logger.info("reconnect do onConnectionLost end ");
    }

    @Override
    public void tryReconnecting() throws JMSException {
        logger.info("reconnect do tryReconnecting start ");
        for (Object con : QueueManager.getConsumers().values()) {
            Consumer consumer = (Consumer) con;
            try {
                consumer.start();
            } catch (Exception e) {
                // Any start failure is rethrown as a JMSException so the adapter treats it as
                // retryable and schedules another attempt; the delay restart and the broadcast
                // start are then skipped for this attempt.
                throw new JMSException(e.getMessage());
            }
        }
        JMSInnerDelayManager.restart();
        BroadcastService.start();
        logger.info("reconnect do tryReconnecting end ");
    }

    public static AutoReconnectAdapter getReconnectInstance(String serverKey){
        JMSReconnectCallbackImpl callback = serverKeyConnectionCallback.computeIfAbsent(serverKey, JMSReconnectCallbackImpl::new);
        // Returns a new adapter on each call, so each one starts its delay at 2 seconds while
        // sharing the cached callback.
        return new AutoReconnectAdapter(callback);
    }
}
