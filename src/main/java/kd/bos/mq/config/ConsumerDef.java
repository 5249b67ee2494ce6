package kd.bos.mq.config;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A queue's consumer as configured in the queue XML (&lt;consumer className=".." autoAck=".."
 * concurrency=".."/&gt;). A concurrency of -1 means unset: the mq.consumer.concurrency setting applies.
 */
public class ConsumerDef {

    private String className;
    /**
     * False when the XML leaves the attribute out.
     */
    private boolean autoAck;
    /**
     * Stays -1 when the XML has no concurrency attribute, because the setter is then never called.
     */
    private int concurrency = -1;

    @XmlAttribute(name = "className")
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @XmlAttribute(name = "autoAck")
    public boolean isAutoAck() {
        return autoAck;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    @XmlAttribute(name = "concurrency")
    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    @Override
    public String toString() {
        return "ConsumerDef{className=" + className + ", autoAck=" + autoAck + ", concurrency=" + concurrency + "}";
    }
}
