// Stand-in for the pigeon server's queue-row access (table IStoreDbConfig.getQueueTable()).
package kd.bos.pigeon.core.store.db.helper;

import kd.bos.db.DB;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;

public class QueueEntityHelper {

    private static final String COLUMNS = "fid, fvhost, fname, freal_name, fregion, fapp_id, fsequential, fcreate_time,"
            + " fconsumer_class, fconsumer_concurrency";

    public static QueueEntity query(IStoreDbConfig cfg, String realName) {
        return DB.query(cfg.getDbRoute(), "select " + COLUMNS + " from " + cfg.getQueueTable() + " where freal_name = ?",
                new Object[]{realName}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    return new QueueEntity().setId(rs.getLong("fid")).setVhost(rs.getString("fvhost"))
                            .setName(rs.getString("fname")).setRealName(rs.getString("freal_name"))
                            .setRegion(rs.getString("fregion")).setAppId(rs.getString("fapp_id"))
                            .setSequential(rs.getBoolean("fsequential")).setCreateTime(rs.getTimestamp("fcreate_time"))
                            .setConsumerClass(rs.getString("fconsumer_class"))
                            .setConsumerConcurrency(rs.getInt("fconsumer_concurrency"));
                });
    }

    public static void insert(IStoreDbConfig cfg, QueueEntity q) {
        DB.execute(cfg.getDbRoute(), "insert into " + cfg.getQueueTable() + " (" + COLUMNS + ") values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{q.getId(), q.getVhost(), q.getName(), q.getRealName(), q.getRegion(), q.getAppId(),
                        q.isSequential(), q.getCreateTime(), q.getConsumerClass(), q.getConsumerConcurrency()});
    }

    // Rewrites the definition of the row with the same real name; its id and creation time stay.
    public static void update(IStoreDbConfig cfg, QueueEntity q) {
        DB.execute(cfg.getDbRoute(), "update " + cfg.getQueueTable() + " set fvhost = ?, fname = ?, fregion = ?, fapp_id = ?,"
                        + " fsequential = ?, fconsumer_class = ?, fconsumer_concurrency = ? where freal_name = ?",
                new Object[]{q.getVhost(), q.getName(), q.getRegion(), q.getAppId(), q.isSequential(),
                        q.getConsumerClass(), q.getConsumerConcurrency(), q.getRealName()});
    }

    public static boolean delete(IStoreDbConfig cfg, String queueName) {
        return DB.execute(cfg.getDbRoute(), "delete from " + cfg.getQueueTable() + " where fname = ?", new Object[]{queueName});
    }
}
