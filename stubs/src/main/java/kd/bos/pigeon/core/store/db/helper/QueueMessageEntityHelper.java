// Stand-in for the pigeon server's message-row access (table IStoreDbConfig.getQueueMessageTable()).
// A message is due when it is READY or RETRY and its schedule time (fsch_time) has come.
package kd.bos.pigeon.core.store.db.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.support.MessageStatus;

public class QueueMessageEntityHelper {

    // READY and RETRY: the states in which a message is due once its schedule time has come.
    // Shared, so callers must not change the array.
    public static final String[] DUE_STATUSES = {MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()};

    private static final String COLUMNS = "fid, fvhost, fqueue_name, fregion, fapp_id, fmsg_data, fstatus, fcreate_time,"
            + " fsch_time, freconsume_time";

    // Compare-and-set: true when the row was in one of the expected states and now has the new one.
    public static boolean update(IStoreDbConfig cfg, long id, String newStatus, String[] expectedStatuses) {
        List<Object> params = new ArrayList<>();
        params.add(newStatus);
        params.add(id);
        params.addAll(Arrays.asList(expectedStatuses));
        return DB.execute(cfg.getDbRoute(), "update " + cfg.getQueueMessageTable() + " set fstatus = ? where fid = ? and fstatus in ("
                + marks(expectedStatuses.length) + ")", params.toArray());
    }

    public static void update(IStoreDbConfig cfg, long id, String status) {
        DB.execute(cfg.getDbRoute(), "update " + cfg.getQueueMessageTable() + " set fstatus = ? where fid = ?",
                new Object[]{status, id});
    }

    public static void update(IStoreDbConfig cfg, long id, String status, Integer reconsumeTime, Date nextSchTime) {
        DB.execute(cfg.getDbRoute(), "update " + cfg.getQueueMessageTable()
                        + " set fstatus = ?, freconsume_time = ?, fsch_time = ? where fid = ?",
                new Object[]{status, reconsumeTime, nextSchTime, id});
    }

    // A null reconsume count or schedule time leaves that column as it is.
    public static void updateList(IStoreDbConfig cfg, List<Long> ids, String status, Integer reconsumeTime, Date nextSchTime) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        params.add(status);
        params.add(reconsumeTime);
        params.add(nextSchTime);
        params.addAll(ids);
        DB.execute(cfg.getDbRoute(), "update " + cfg.getQueueMessageTable() + " set fstatus = ?,"
                + " freconsume_time = coalesce(?, freconsume_time), fsch_time = coalesce(?, fsch_time)"
                + " where fid in (" + marks(ids.size()) + ")", params.toArray());
    }

    public static void insert(IStoreDbConfig cfg, QueueMessageEntity entity) {
        insert(cfg, cfg.getQueueMessageTable(), entity);
    }

    static void insert(IStoreDbConfig cfg, String table, QueueMessageEntity e) {
        DB.execute(cfg.getDbRoute(), "insert into " + table + " (" + COLUMNS + ") values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{e.getId(), e.getVhost(), e.getQueueName(), e.getRegion(), e.getAppId(), e.getMsgData(),
                        e.getStatus(), e.getCreateTime(), e.getSchTime(), e.getReConsumeTime()});
    }

    public static QueueMessageEntity query(IStoreDbConfig cfg, long id) {
        return DB.query(cfg.getDbRoute(), "select " + COLUMNS + " from " + cfg.getQueueMessageTable() + " where fid = ?",
                new Object[]{id}, rs -> rs.next() ? toEntity(rs) : null);
    }

    public static int count(String vhost, IStoreDbConfig cfg, String queueRealName, String[] statuses) {
        List<Object> params = queueParams(vhost, queueRealName, statuses);
        return DB.query(cfg.getDbRoute(), "select count(*) from " + cfg.getQueueMessageTable()
                + " where fvhost = ? and fqueue_name = ? and fstatus in (" + marks(statuses.length) + ")", params.toArray(), rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    public static List<QueueMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig cfg, int limit, String[] statuses,
                                                              String queueRealName) {
        List<Object> params = queueParams(vhost, queueRealName, statuses);
        params.add(limit);
        return DB.query(cfg.getDbRoute(), "select " + COLUMNS + " from " + cfg.getQueueMessageTable()
                + " where fvhost = ? and fqueue_name = ? and fstatus in (" + marks(statuses.length) + ") order by fid limit ?",
                params.toArray(), rs -> {
                    List<QueueMessageEntity> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(toEntity(rs));
                    }
                    return list;
                });
    }

    // Deletes the queue's rows in the given states; a non-null id list narrows it to those rows.
    public static int deleteList(String vhost, IStoreDbConfig cfg, String queueRealName, List<Long> ids, String[] statuses) {
        if (ids != null && ids.isEmpty()) {
            return 0;
        }
        List<Object> params = queueParams(vhost, queueRealName, statuses);
        String sql = "delete from " + cfg.getQueueMessageTable() + " where fvhost = ? and fqueue_name = ? and fstatus in ("
                + marks(statuses.length) + ")";
        if (ids != null) {
            sql += " and fid in (" + marks(ids.size()) + ")";
            params.addAll(ids);
        }
        return DB.update(cfg.getDbRoute(), sql, params.toArray());
    }

    // Ids of the queue's due messages (READY or RETRY, scheduled by now), oldest schedule first.
    public static List<Long> queryDueIdList(IStoreDbConfig cfg, String vhost, String queueRealName, int limit) {
        if (limit <= 0) {
            return Collections.emptyList();
        }
        List<Object> params = queueParams(vhost, queueRealName, DUE_STATUSES);
        params.add(new Date());
        params.add(limit);
        return DB.query(cfg.getDbRoute(), "select fid from " + cfg.getQueueMessageTable()
                + " where fvhost = ? and fqueue_name = ? and fstatus in (" + marks(DUE_STATUSES.length) + ")"
                + " and fsch_time <= ? order by fsch_time, fid limit ?",
                params.toArray(), rs -> {
                    List<Long> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
    }

    private static List<Object> queueParams(String vhost, String queueRealName, String[] statuses) {
        List<Object> params = new ArrayList<>();
        params.add(vhost);
        params.add(queueRealName);
        params.addAll(Arrays.asList(statuses));
        return params;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static QueueMessageEntity toEntity(ResultSet rs) throws SQLException {
        return new QueueMessageEntity().setId(rs.getLong("fid")).setVhost(rs.getString("fvhost"))
                .setQueueName(rs.getString("fqueue_name")).setRegion(rs.getString("fregion"))
                .setAppId(rs.getString("fapp_id")).setMsgData(rs.getBytes("fmsg_data"))
                .setStatus(rs.getString("fstatus")).setCreateTime(rs.getTimestamp("fcreate_time"))
                .setSchTime(rs.getTimestamp("fsch_time")).setReConsumeTime(rs.getInt("freconsume_time"));
    }
}
