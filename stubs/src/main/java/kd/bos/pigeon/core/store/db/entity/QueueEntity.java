// Stand-in for the pigeon server's queue row. Two rows are equal when their definitions are: id and
// creation time are left out, so declaring an unchanged queue writes nothing.
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;
import java.util.Objects;

public class QueueEntity {

    private long id;
    private String vhost;
    private String name;
    private String realName;
    private String region;
    private String appId;
    private boolean sequential;
    private Date createTime;
    private String consumerClass;
    private int consumerConcurrency;

    public long getId() {
        return id;
    }

    public QueueEntity setId(long id) {
        this.id = id;
        return this;
    }

    public String getVhost() {
        return vhost;
    }

    public QueueEntity setVhost(String vhost) {
        this.vhost = vhost;
        return this;
    }

    public String getName() {
        return name;
    }

    public QueueEntity setName(String name) {
        this.name = name;
        return this;
    }

    public String getRealName() {
        return realName;
    }

    public QueueEntity setRealName(String realName) {
        this.realName = realName;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public QueueEntity setRegion(String region) {
        this.region = region;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public QueueEntity setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public boolean isSequential() {
        return sequential;
    }

    public QueueEntity setSequential(boolean sequential) {
        this.sequential = sequential;
        return this;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public QueueEntity setCreateTime(Date createTime) {
        this.createTime = createTime;
        return this;
    }

    public String getConsumerClass() {
        return consumerClass;
    }

    public QueueEntity setConsumerClass(String consumerClass) {
        this.consumerClass = consumerClass;
        return this;
    }

    public int getConsumerConcurrency() {
        return consumerConcurrency;
    }

    public QueueEntity setConsumerConcurrency(int consumerConcurrency) {
        this.consumerConcurrency = consumerConcurrency;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QueueEntity)) {
            return false;
        }
        QueueEntity q = (QueueEntity) o;
        return sequential == q.sequential && consumerConcurrency == q.consumerConcurrency
                && Objects.equals(vhost, q.vhost) && Objects.equals(name, q.name)
                && Objects.equals(realName, q.realName) && Objects.equals(region, q.region)
                && Objects.equals(appId, q.appId) && Objects.equals(consumerClass, q.consumerClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vhost, name, realName, region, appId, sequential, consumerClass, consumerConcurrency);
    }
}
