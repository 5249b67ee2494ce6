// Stand-in for the pigeon server's to-do message access (table IStoreDbConfig.getQueueTodoMessageTable()).
package kd.bos.pigeon.core.store.db.helper;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;

public class QueueTodoMessageEntityHelper {

    public static void insert(IStoreDbConfig cfg, QueueTodoMessageEntity entity) {
        QueueMessageEntityHelper.insert(cfg, cfg.getQueueTodoMessageTable(), entity);
    }
}
