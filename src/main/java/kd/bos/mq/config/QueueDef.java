/*
 * Holds one queue's settings as bound from the queue XML. JAXB reads each attribute through its
 * annotated getter and the matching setter, and turns each nested consumer element into a
 * ConsumerDef in the consumers list. The field initializers are the values a queue gets when an
 * attribute is absent, and RegionDef keeps these objects in its queue list.
 */
package kd.bos.mq.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import kd.bos.mq.support.QueueManager;

/**
 * A queue as configured in the queue XML (&lt;queue name=".." ...&gt;&lt;consumer .../&gt;&lt;/queue&gt;).
 * Also copied through JSON (QueueManager.redefineQueueDef), so every property has a getter and a
 * setter. Queues are durable by default; a maxQueueLength of 0 or less means the 1,000,000 cap.
 */
public class QueueDef {

    private String name;
    private String appid;
    private boolean transactional;
    /**
     * An absent attribute leaves this true, so a queue is non-durable only when its XML says
     * duration="false".
     */
    private boolean duration = true;
    /**
     * Starts at QueueManager's default, so a queue without the attribute gets that value rather
     * than falling into the 0-or-less case.
     */
    private int maxQueueLength = QueueManager.DEFAULT_QUEUE_MAXlENGTH;
    private boolean lazyInit;
    private boolean sequential;
    private boolean partition;
    /**
     * Starts empty, so a queue with no consumer elements yields an empty list rather than null.
     * setConsumers can still replace it with any list passed in, null included.
     */
    private List<ConsumerDef> consumers = new ArrayList<>();

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute(name = "appid")
    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    @XmlAttribute(name = "transactional")
    public boolean isTransactional() {
        return transactional;
    }

    public void setTransactional(boolean transactional) {
        this.transactional = transactional;
    }

    @XmlAttribute(name = "duration")
    public boolean isDuration() {
        return duration;
    }

    public void setDuration(boolean duration) {
        this.duration = duration;
    }

    @XmlAttribute(name = "maxQueueLength")
    public int getMaxQueueLength() {
        return maxQueueLength;
    }

    public void setMaxQueueLength(int maxQueueLength) {
        this.maxQueueLength = maxQueueLength;
    }

    @XmlAttribute(name = "lazyInit")
    public boolean isLazyInit() {
        return lazyInit;
    }

    public void setLazyInit(boolean lazyInit) {
        this.lazyInit = lazyInit;
    }

    @XmlAttribute(name = "sequential")
    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    @XmlAttribute(name = "partition")
    public boolean isPartition() {
        return partition;
    }

    public void setPartition(boolean partition) {
        this.partition = partition;
    }

    /**
     * Without a wrapper annotation, the consumer elements sit directly inside the queue element,
     * and each one becomes an entry of this list.
     */
    @XmlElement(name = "consumer")
    public List<ConsumerDef> getConsumers() {
        return consumers;
    }

    public void setConsumers(List<ConsumerDef> consumers) {
        this.consumers = consumers;
    }

    @Override
    public String toString() {
        // Prints the consumers through ConsumerDef.toString, so one log line shows the whole queue
        // definition.
        return "QueueDef{name=" + name + ", appid=" + appid + ", transactional=" + transactional
                + ", duration=" + duration + ", maxQueueLength=" + maxQueueLength + ", lazyInit=" + lazyInit
                + ", sequential=" + sequential + ", partition=" + partition + ", consumers=" + consumers + "}";
    }
}
