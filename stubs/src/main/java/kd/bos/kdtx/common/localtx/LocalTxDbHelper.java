// Stand-in for the distributed-transaction service's local marks: a consumer's received (xid, seq) in the
// table t_kdtx_received of the given route (schema kd/bos/kdtx/t_kdtx_received.sql, applied by
// kd.bos.db.DB). A mark is RECEIVED when taken and ENDED once the consumer has ended the xid
// (allReceived); CompensateService answers from the marks.
package kd.bos.kdtx.common.localtx;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LocalTxDbHelper {

    public static final int RECEIVED = 0;
    public static final int ENDED = 1;
    public static final int MANUAL = 2;

    public static boolean isReceived(DBRoute dbRoute, String xid, long seq) {
        return status(dbRoute, xid, seq) != null;
    }

    public static void received(DBRoute dbRoute, String xid, long seq) {
        DB.execute(dbRoute, "insert into t_kdtx_received (fxid, fseq, fstatus) values (?,?,?)",
                new Object[]{xid, seq, RECEIVED});
    }

    public static void allReceived(DBRoute dbRoute, String xid) {
        DB.execute(dbRoute, "update t_kdtx_received set fstatus = ? where fxid = ? and fstatus = ?",
                new Object[]{ENDED, xid, RECEIVED});
    }

    /** The mark's status, null when (xid, seq) was not received. */
    public static Integer status(DBRoute dbRoute, String xid, long seq) {
        return DB.query(dbRoute, "select fstatus from t_kdtx_received where fxid = ? and fseq = ?",
                new Object[]{xid, seq}, rs -> rs.next() ? rs.getInt(1) : null);
    }
}
