package kd.bos.mq.support;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * The envelope every backend carries, encoded by MessageSerde. Encoded messages are also stored
 * (dead letters, pigeon tables, kdtx), so the field set must stay stable.
 */
public class Message implements Serializable {

    /**
     * Changing this value makes Java deserialization reject copies written under the old one,
     * which matters because encoded messages are stored.
     */
    private static final long serialVersionUID = 1L;

    private Object body;
    private RequestContext requestContext;
    private long innerId;
    // Stamped when the message is made, since the Kafka and RocketMQ publishers never call
    // setMessageTime() and consumers still measure transaction waits from it.
    private long messageTime = System.currentTimeMillis();
    // Epoch millis at which the message may be consumed; 0 means not delayed.
    private long startDeliverTime;
    private String consumeSynchronizeTag;
    private String transcationTag;
    private String routeKey;
    // 0 selects the long-transaction delay strategy, -1 the try-count strategy.
    private int retryTimes;
    /**
     * Stored as given; nothing here checks that it matches the transaction the request context
     * belongs to.
     */
    private String kdtxId;
    private long seq;
    private String region;
    private String realQueueName;
    private boolean DLXMessage;

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public long getInnerId() {
        return innerId;
    }

    public void setInnerId(long innerId) {
        this.innerId = innerId;
    }

    public long getMessageTime() {
        return messageTime;
    }

    /**
     * Takes no argument: it can only restamp the message with the current clock, never set a given
     * time.
     */
    public void setMessageTime() {
        this.messageTime = System.currentTimeMillis();
    }

    public long getStartDeliverTime() {
        return startDeliverTime;
    }

    /**
     * An absolute epoch time, not a delay: a 5 s delay made now is System.currentTimeMillis() +
     * 5000.
     */
    public void setStartDeliverTime(long startDeliverTime) {
        this.startDeliverTime = startDeliverTime;
    }

    public void setConsumeSynchronizeTag(String consumeSynchronizeTag) {
        this.consumeSynchronizeTag = consumeSynchronizeTag;
    }

    public String getTranscationTag() {
        return transcationTag;
    }

    public void setTranscationTag(String transcationTag) {
        this.transcationTag = transcationTag;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public String getKdtxId() {
        return kdtxId;
    }

    public void setKdtxId(String kdtxId) {
        this.kdtxId = kdtxId;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRealQueueName() {
        return realQueueName;
    }

    public void setRealQueueName(String realQueueName) {
        this.realQueueName = realQueueName;
    }

    public boolean isDLXMessage() {
        return DLXMessage;
    }

    public void setDLXMessage(boolean DLXMessage) {
        this.DLXMessage = DLXMessage;
    }
}
