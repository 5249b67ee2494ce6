/*
 * Region-bound queue manager whose two delete methods only write an error log entry and return
 * true.
 */
package kd.bos.mq.support.dynamic;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DynamicKafkaQueueManager extends AbstractDynamicQueueManager{
    private static final Log LOGGER = LogFactory.getLog(DynamicKafkaQueueManager.class);

    @Override
    public boolean deleteQueue(String queueName) {
        LOGGER.error("unimplements delete rocket queue");
        return true;
    }

    @Override
    public boolean deleteQueueByRealName(String realQueueName) {
        LOGGER.error("unimplements delete rocket queue");
        return true;
    }
}
