// Stand-in for the platform's store of produced transaction ids (table t_dtx_mq_xid), written through
// kd.bos.db.DB, so an insert inside the caller's transaction commits or rolls back with it.
package kd.bos.dtx.dao;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dtx.XidInfo;

public class SyncDTXDao implements DTXDao<XidInfo> {

    private static final String TABLE = "t_dtx_mq_xid";

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public void createTable(String routeKey) {
        DB.execute(DBRoute.of(routeKey), "create table if not exists " + TABLE
                + " (fid varchar(64) not null primary key, fopcode varchar(16), fcreatetime timestamp)", null);
    }

    @Override
    public void insert(XidInfo info, String routeKey) {
        DB.execute(DBRoute.of(routeKey), "insert into " + TABLE + " (fid, fopcode, fcreatetime) values (?,?,?)",
                new Object[]{info.getXid(), info.getOpCode(), new Date()});
    }

    @Override
    public XidInfo get(String id, String routeKey) {
        return DB.query(DBRoute.of(routeKey), "select fid, fopcode from " + TABLE + " where fid = ?", new Object[]{id},
                rs -> rs.next() ? new XidInfo(rs.getString("fid"), rs.getString("fopcode")) : null);
    }

    @Override
    public void delete(String id, String routeKey) {
        DB.execute(DBRoute.of(routeKey), "delete from " + TABLE + " where fid = ?", new Object[]{id});
    }
}
