package kd.bos.mq.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A region of the queue XML (&lt;region name=".." appid=".."&gt;&lt;queue .../&gt;&lt;/region&gt;). The appid
 * is the default for queues that have none. The queue list is mutable: UsageConfig merges regions
 * of several files into it.
 */
public class RegionDef {

    private String name;
    private String appid;
    /**
     * Starts empty, so merging can add to it at once.
     */
    private List<QueueDef> queues = new ArrayList<>();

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

    @XmlElement(name = "queue")
    public List<QueueDef> getQueues() {
        // The live list, not a copy: adding to it changes this region.
        return queues;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up here.
     */
    public void setQueues(List<QueueDef> queues) {
        this.queues = queues;
    }

    @Override
    public String toString() {
        return "RegionDef{name=" + name + ", appid=" + appid + ", queues=" + queues + "}";
    }
}
