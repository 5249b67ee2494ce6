/*
 * Holds one queue row for the monitoring panel and computes nothing itself. Each field is set and
 * read only through its plain accessor, so no relation between total, ready and unacknowledged is
 * checked here, and any field not set stays null or zero.
 */
package kd.bos.mq.support.monitor.vo;

import java.util.List;

/**
 * One queue on the monitoring panel: its name without the vhost prefix, message counts
 * (ready = total - unacknowledged), state and consumers.
 */
public class QueueInfo {
    String name;
    String vhost;
    String state;
    long total;
    long ready;
    long unacknowledged;
    /**
     * The setter stores the given list itself, so the getter returns that same list, or null until
     * it has been set.
     */
    List<ConsumerInfo> consumers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getReady() {
        return ready;
    }

    public void setReady(long ready) {
        this.ready = ready;
    }

    public long getUnacknowledged() {
        return unacknowledged;
    }

    public void setUnacknowledged(long unacknowledged) {
        this.unacknowledged = unacknowledged;
    }

    public List<ConsumerInfo> getConsumers() {
        return consumers;
    }

    public void setConsumers(List<ConsumerInfo> consumers) {
        this.consumers = consumers;
    }
}
