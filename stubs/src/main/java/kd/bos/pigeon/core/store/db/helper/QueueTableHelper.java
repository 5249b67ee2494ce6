// Stand-in for the pigeon server's table set-up: creates the queue, message and to-do message tables of
// every store configuration if they are missing, in a transaction of its own (DDL would otherwise end
// the caller's). The store configurations do not change, so, as DB applies its own schema, this runs
// once per JVM (a failed run is tried again on the next call).
package kd.bos.pigeon.core.store.db.helper;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;

public class QueueTableHelper {

    private static volatile boolean tablesCreated;

    public static void tableInit() {
        if (tablesCreated) {
            return;
        }
        synchronized (QueueTableHelper.class) {
            if (tablesCreated) {
                return;
            }
            createTables();
            tablesCreated = true;
        }
    }

    private static void createTables() {
        try (TXHandle h = TX.requiresNew("PIGEON_TABLE_INIT")) {
            for (IStoreDbConfig cfg : StoreDbConfigFactory.getConfigs()) {
                DB.execute(cfg.getDbRoute(), "create table if not exists " + cfg.getQueueTable()
                        + " (fid bigint not null primary key, fvhost varchar(100), fname varchar(255), freal_name varchar(255),"
                        + " fregion varchar(100), fapp_id varchar(100), fsequential boolean, fcreate_time timestamp,"
                        + " fconsumer_class varchar(255), fconsumer_concurrency int)", null);
                DB.execute(cfg.getDbRoute(), "create index if not exists idx_" + cfg.getQueueTable() + "_rn on "
                        + cfg.getQueueTable() + " (freal_name)", null);
                for (String table : new String[]{cfg.getQueueMessageTable(), cfg.getQueueTodoMessageTable()}) {
                    DB.execute(cfg.getDbRoute(), "create table if not exists " + table
                            + " (fid bigint not null primary key, fvhost varchar(100), fqueue_name varchar(255),"
                            + " fregion varchar(100), fapp_id varchar(100), fmsg_data varbinary, fstatus varchar(16),"
                            + " fcreate_time timestamp, fsch_time timestamp, freconsume_time int default 0 not null)", null);
                    DB.execute(cfg.getDbRoute(), "create index if not exists idx_" + table + "_q on " + table
                            + " (fvhost, fqueue_name, fstatus, fsch_time)", null);
                }
            }
        }
    }
}
