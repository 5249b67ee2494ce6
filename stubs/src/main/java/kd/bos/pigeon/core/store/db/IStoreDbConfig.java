// Stand-in for the pigeon server's store description: which business type it serves, which database
// route and which tables hold its queues and messages. Implementations are found with ServiceLoader
// (META-INF/services/kd.bos.pigeon.core.store.db.IStoreDbConfig).
package kd.bos.pigeon.core.store.db;

import kd.bos.db.DBRoute;

public interface IStoreDbConfig {

    String getBizType();

    DBRoute getDbRoute();

    String getQueueTable();

    String getQueueMessageTable();

    String getQueueTodoMessageTable();
}
