/*
 * Region-bound base for the dynamic queue managers: add registers the queue definition with
 * QueueManager for the stored region and returns the real queue name it maps to, while lookups go
 * through the same QueueManager mapping and subclasses supply the broker-specific deletes.
 */
package kd.bos.mq.support.dynamic;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

public abstract class AbstractDynamicQueueManager implements DynamicQueueManager {
    protected String region;

    @Override
    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public String add(QueueDef queueDef, boolean initConsumer) {
        QueueManager.add(region, queueDef, initConsumer);
        return QueueManager.getRealQueueName(region, queueDef.getName());
    }

    @Override
    public String getQueueName(QueueDef queueDef) {
        return QueueManager.getRealQueueName(region, queueDef.getName());
    }

    @Override
    public QueueDef getQueueDef(String queueName) {
        return QueueManager.get(region, queueName);
    }
}
