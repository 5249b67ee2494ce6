/*
 * A Consumer that does no consuming work: start and $$stop only flip a started flag,
 * setConcurrency ignores its argument, and the queue key is simply held for callers to read or
 * replace.
 */
package kd.bos.mq.support;

public class NoneInitDelayConsumer implements Consumer {

    /**
     * Starts false, so isStarted reports false until start is called.
     */
    private boolean isStarted = false;
    private String queueKey;

    public NoneInitDelayConsumer(String queueKey){
        this.queueKey = queueKey;
    }

    public String getQueueKey() {
        return queueKey;
    }

    public void setQueueKey(String queueKey) {
        this.queueKey = queueKey;
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    @Override
    public void $$stop() {
        this.isStarted = false;
    }

    @Override
    public void setConcurrency(int concurrency) {
    }

    @Override
    public void start() {
        this.isStarted = true;
    }

}
