/*
 * Deletes Pigeon queues by removing their entity through QueueEntityHelper in the store database
 * configured for the region.
 */
package kd.bos.mq.support.dynamic;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.helper.QueueEntityHelper;

public class DynamicPigeonQueueManager extends AbstractDynamicQueueManager {
    private static final Log LOGGER = LogFactory.getLog(DynamicPigeonQueueManager.class);

    @Override
    public boolean deleteQueue(String queueName) {
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByRegion(region);
        // The entity is deleted under the logical name, and the helper's result is returned.
        return QueueEntityHelper.delete(storeDbConfig, queueName);
    }

    @Override
    public boolean deleteQueueByRealName(String realQueueName) {
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByRegion(region);
        // The real name is mapped back to its QueueDef to obtain the logical name the store uses.
        String queueName = QueueManager.getQueueDefWithRealQueueName(region, realQueueName).getName();
        return  QueueEntityHelper.delete(storeDbConfig, queueName);
    }
}
