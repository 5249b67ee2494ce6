/*
 * Turns a JMS connection exception into a retry loop. onException runs the callback's cleanup and
 * then schedules attemptReconnect. Each attempt either succeeds and resets the delay, or fails
 * with a JMSException, doubles the delay and schedules itself again. All adapters share one
 * single-threaded scheduler, so attempts from different adapters run one after another.
 */
package kd.bos.mq.jms.reconnect;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 连接断开后按递增延迟（第一次2秒，每次翻倍，最大128秒）调度重连
 */
public class AutoReconnectAdapter implements ExceptionListener {
    private static Log logger = LogFactory.getLog(AutoReconnectAdapter.class);
    private static final long START_RECONNECTDELAY = 2;
    private static final long MAX_RECONNECT_DELAY = 128;

    /**
     * 调度器
     */
    private static final ScheduledExecutorService schedule = Executors.newScheduledThreadPool(1);

    /**
     * Held per adapter instance; repeated failures give waits of 2, 4, 8 and so on up to 128
     * seconds, then 128 each time.
     */
    private long reconnectDelay = START_RECONNECTDELAY;
    private final JMSReconnectCallback jmsReconnectCallback;

    public AutoReconnectAdapter(JMSReconnectCallback jmsReconnectCallback) {
        this.jmsReconnectCallback = jmsReconnectCallback;
    }

    public void onException(JMSException exception) {
        if (null != jmsReconnectCallback) {
            try {
                jmsReconnectCallback.onConnectionLost();
                // If onConnectionLost throws, no reconnect is scheduled and the error is only
                // logged.
                scheduleReconnectCycle();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private void attemptReconnect() {
        if (null != jmsReconnectCallback) {
            try {
                jmsReconnectCallback.tryReconnecting();
                reconnectDelay = START_RECONNECTDELAY;
            } catch (Exception e) {
                // An error that is not a JMSException, directly or as its cause, ends the retry
                // loop after it is logged.
                if (!(e instanceof JMSException || (e.getCause() instanceof JMSException))) {
                    logger.error(e.getMessage(), e);
                } else {
                    reconnectDelay = Math.min(reconnectDelay * 2, MAX_RECONNECT_DELAY);
                    scheduleReconnectCycle();
                }
            }
        }
    }

    private void scheduleReconnectCycle() {
        logger.info("Scheduling reconnect timer, delay {} seconds", reconnectDelay);
        schedule.schedule(this::attemptReconnect, reconnectDelay, TimeUnit.SECONDS);
    }
}
