// Stand-in for the platform's store of consumed transaction ids (table t_dtx_mq_consumed), written through
// kd.bos.db.DB in the route key's database.
package kd.bos.dtx.dao;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dtx.model.RetryInfo;

public class SyncRetryDTXDao implements DTXDao<RetryInfo> {

    private static final String TABLE = "t_dtx_mq_consumed";

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public void createTable(String routeKey) {
        DB.execute(DBRoute.of(routeKey), "create table if not exists " + TABLE
                + " (fid varchar(64) not null primary key, fid2 varchar(64), fopcode varchar(16), fcreatetime timestamp)", null);
    }

    @Override
    public void insert(RetryInfo info, String routeKey) {
        DB.execute(DBRoute.of(routeKey), "insert into " + TABLE + " (fid, fid2, fopcode, fcreatetime) values (?,?,?,?)",
                new Object[]{info.getId(), info.getId2(), info.getOpCode(), new Date()});
    }

    @Override
    public RetryInfo get(String id, String routeKey) {
        return DB.query(DBRoute.of(routeKey), "select fid, fid2, fopcode from " + TABLE + " where fid = ?", new Object[]{id}, rs -> {
            if (!rs.next()) {
                return null;
            }
            RetryInfo info = new RetryInfo(rs.getString("fid"), rs.getString("fid2"));
            info.setOpCode(rs.getString("fopcode"));
            return info;
        });
    }

    @Override
    public void delete(String id, String routeKey) {
        DB.execute(DBRoute.of(routeKey), "delete from " + TABLE + " where fid = ?", new Object[]{id});
    }
}
