/*
 * Publishes to a partitioned queue by routing each keyed message to a simple publisher for the
 * queue's per-key variant. A keyed call first runs the strategy handler's prePublish, which for
 * APP_ID defines the per-key queue if needed and triggers consumer registration. It then gets or
 * creates the cached publisher for that name and delegates to it. Every unkeyed publish, delay or
 * transaction variant throws, as do the transaction variants that have no keyed form and confirm
 * publishing. close() closes every cached publisher and reports a failure only after all of them
 * have been attempted.
 */
package kd.bos.mq.support.partition;

import java.util.HashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.util.StringUtils;

public class PartitionMessagePublisher implements MessagePublisher {
    private static final Log logger = LogFactory.getLog(PartitionMessagePublisher.class);

    private final MQFactory mqFactory;
    private String queueName;
    private String region;
    private PartitionStrategy partitionStrategy;

    /**
     * Lazily filled cache of per-key publishers, keyed by region and partitioned queue name;
     * close() closes every entry but does not empty the map.
     */
    private HashMap<String, MessagePublisher> publishers = new HashMap();

    public PartitionMessagePublisher(MQFactory mqFactory, String region, String queueName, PartitionStrategy partitionStrategy) {
        this.mqFactory = mqFactory;
        this.region = region;
        this.queueName = queueName;
        this.partitionStrategy = partitionStrategy;
    }

    private MessagePublisher getRealPublisher(String region, String queueName, String partitionKey) {
        // Example: region "r", queue "q", key "fi" under APP_ID gives partition queue "q.fi" and
        // cache key "r.q.fi".
        String partitionQueueName = PartitionHandlerFactory.get(partitionStrategy).getPartitionQueueName(queueName, partitionKey);

        String publisherKey = region + "." + partitionQueueName;
        // A publisher is created only on the first message for a key and then reused for that key.
        return publishers.computeIfAbsent(publisherKey, k -> mqFactory.createSimplePublisher(region, partitionQueueName));
    }

    @Override
    public void publish(byte[] message) {
        // Plain publishing has no partition key, so it always throws; use the keyed overload.
        throw new KDException(BosErrorCode.partitionMqException, new Object[]{"Partition key required."});
    }

    @Override
    public void publish(String message) {
        throw new KDException(BosErrorCode.partitionMqException, new Object[]{"Partition key required."});
    }

    @Override
    public void publish(Object message) {
        throw new KDException(BosErrorCode.partitionMqException, new Object[]{"Partition key required."});
    }

    @Override
    public void publish(Object message, String partitionKey) {
        if (StringUtils.isNotEmpty(partitionKey)) {
            // prePublish runs before the publisher is fetched, so that the per-key queue
            // definition is in place by the time createSimplePublisher is called for it.
            PartitionHandlerFactory.get(partitionStrategy).prePublish(region, queueName, partitionKey);
            getRealPublisher(region, queueName, partitionKey).publish(message);
        } else {
            throw new KDException(BosErrorCode.partitionMqException, new Object[]{"Partition key required."});
        }
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message) {
        // No keyless transactional publish exists here; the overload that takes a partitionKey is
        // the supported form.
        throw new KDException(BosErrorCode.partitionMqException, new Object[]{"partitionPublisher do not support publishInDbTranscation"});
    }

    @Override
    public void publishInDbTranscation(Object message) {
        throw new KDException(BosErrorCode.partitionMqException, new Object[]{"partitionPublisher do not support publishInDbTranscation"});
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        // No keyed variant of delayed transactional publishing is offered, so this always throws.
        throw new KDException(BosErrorCode.partitionMqException, new Object[]{"partitionPublisher do not support publishDelayInDbTranscation"});
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
        if (StringUtils.isNotEmpty(partitionKey)) {
            PartitionHandlerFactory.get(partitionStrategy).prePublish(region, queueName, partitionKey);
            getRealPublisher(region, queueName, partitionKey).publishInDbTranscation(routKey, message);
        } else {
            throw new KDException(BosErrorCode.partitionMqException, new Object[]{"Partition key required."});
        }
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        // Delayed publishing needs the overload that takes a partitionKey.
        throw new KDException(BosErrorCode.partitionMqException, new Object[]{"Partition key required."});
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        if (StringUtils.isNotEmpty(partitionKey)) {
            PartitionHandlerFactory.get(partitionStrategy).prePublish(region, queueName, partitionKey);
            getRealPublisher(region, queueName, partitionKey).publishDelay(message, seconds);
        } else {
            throw new KDException(BosErrorCode.partitionMqException, new Object[]{"Partition key required."});
        }
    }

    @Override
    public void $$publishConfirm(byte[] message) {
        // Confirm publishing is not offered for partitioned queues.
        throw new KDException(BosErrorCode.partitionMqException, new Object[]{"partitionPublisher do not support _publishConfirm "});
    }

    @Override
    public void close() {
        // Every publisher gets a close attempt even after a failure; only the last exception is
        // kept and then rethrown wrapped.
        Exception exception = null;
        for (MessagePublisher publisher : publishers.values()) {
            try {
                publisher.close();
            } catch (Exception e) {
                //记录一个 有问题的异常即可
                exception = e;
            }
        }

        if (exception != null) {
            throw new KDException(BosErrorCode.partitionMqException, "close error ", exception);
        }
    }
}
