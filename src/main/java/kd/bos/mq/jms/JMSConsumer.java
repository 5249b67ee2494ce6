/*
 * Runs a queue consumer by building a JMSSessionGroup from its region, queue, ack mode and
 * concurrency, starting it, and then starting the delay-queue listeners. It reports its settings
 * and state back through the Consumer interface.
 */
package kd.bos.mq.jms;

import java.util.Date;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Consumer;

/**
 * JMS 消息队列消费者
 */
public class JMSConsumer implements Consumer {
    private String region;
    private String queue;
    private boolean autoAck;
    private int concurrency;
    private MessageConsumer mc;

    /**
     * volatile so other threads see stop at once; it is set before start work, so it reads true
     * even when starting fails.
     */
    private volatile boolean isStartedFlag;
    private Date startAt;
    private JMSSessionGroup jmsSessionGroup;


    public JMSConsumer(String region,
                       String queue,
                       boolean autoAck,
                       int concurrency,
                       MessageConsumer mc,
                       int maxQueueLength) {
        this.region = region;
        this.queue = queue;
        this.autoAck = autoAck;
        this.concurrency = concurrency;
        this.mc = mc;
    }


    @Override
    public void start(){
        isStartedFlag=true;
        startAt = new Date();
        try {
            // A new group is built on each start with the concurrency of that moment;
            // setConcurrency later does not change a running group.
            jmsSessionGroup = new JMSSessionGroup(region, queue, autoAck, concurrency, mc);
            jmsSessionGroup.startGroupConsumer();
            //添加延时队列监听器
            JMSDelayManager.startDLQConsumer();

        } catch (Exception e) {
            ExceptionLogger.log("Can't init consumer for queue " + queue, e);
            throw new KDException(e, BosErrorCode.jmsmqException, new Object[]{"Can't init consumer for queue " + queue});
        }
    }


    @Override
    public void $$stop() {
        // Close failures, including a group never created because start was not called, are logged
        // and not rethrown.
        try{
            isStartedFlag = false;
            this.jmsSessionGroup.close();
        }catch (Exception e){
            ExceptionLogger.log("error when stop session "+queue,e);
        }

    }

    @Override
    public void setConcurrency(int newConcurrency) {
        this.concurrency = newConcurrency;
    }

    @Override
    public boolean isStarted() {
        return isStartedFlag;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public String getQueueName() {
        return queue;
    }

    @Override
    public boolean isAutoAck() {
        return autoAck;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return mc;
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }
}
