// Stand-in for the pigeon server's message row: the encoded message of one queue with its status, the
// time it is next due (schTime) and how often it was redelivered.
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

public class QueueMessageEntity {

    private long id;
    private String vhost;
    private String queueName;
    private String region;
    private String appId;
    private byte[] msgData;
    private String status;
    private Date createTime;
    private Date schTime;
    private int reConsumeTime;

    public long getId() {
        return id;
    }

    public QueueMessageEntity setId(long id) {
        this.id = id;
        return this;
    }

    public String getVhost() {
        return vhost;
    }

    public QueueMessageEntity setVhost(String vhost) {
        this.vhost = vhost;
        return this;
    }

    public String getQueueName() {
        return queueName;
    }

    public QueueMessageEntity setQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public QueueMessageEntity setRegion(String region) {
        this.region = region;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public QueueMessageEntity setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public byte[] getMsgData() {
        return msgData;
    }

    public QueueMessageEntity setMsgData(byte[] msgData) {
        this.msgData = msgData;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public QueueMessageEntity setStatus(String status) {
        this.status = status;
        return this;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public QueueMessageEntity setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public Date getSchTime() {
        return schTime;
    }

    public QueueMessageEntity setSchTime(Date schTime) {
        this.schTime = schTime;
        return this;
    }

    public int getReConsumeTime() {
        return reConsumeTime;
    }

    public QueueMessageEntity setReConsumeTime(int reConsumeTime) {
        this.reConsumeTime = reConsumeTime;
        return this;
    }
}
