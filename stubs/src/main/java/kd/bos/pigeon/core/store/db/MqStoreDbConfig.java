// Stand-in for the pigeon server's store of the MQ business type "mq": tables t_pigeon_queue,
// t_pigeon_queue_message and t_pigeon_queue_todo_message on route base (the one database of kd.bos.db.DB).
package kd.bos.pigeon.core.store.db;

import kd.bos.db.DBRoute;

public class MqStoreDbConfig implements IStoreDbConfig {

    public static final String BIZ_TYPE = "mq";

    @Override
    public String getBizType() {
        return BIZ_TYPE;
    }

    @Override
    public DBRoute getDbRoute() {
        return DBRoute.base;
    }

    @Override
    public String getQueueTable() {
        return "t_pigeon_queue";
    }

    @Override
    public String getQueueMessageTable() {
        return "t_pigeon_queue_message";
    }

    @Override
    public String getQueueTodoMessageTable() {
        return "t_pigeon_queue_todo_message";
    }
}
