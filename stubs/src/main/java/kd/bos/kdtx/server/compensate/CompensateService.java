// Stand-in for the distributed-transaction service's compensation answers, read from the consumers'
// received marks (kd.bos.kdtx.common.localtx.LocalTxDbHelper). The service is given no route; every
// route is the one database of kd.bos.db.DB, so it reads the marks on the base route. A mark is MANUAL
// only when an operator hands the branch to manual compensation, which this stand-in does not offer.
// It runs no second compensation either (a failed send is logged, not retried), so none takes over a
// redelivered branch.
package kd.bos.kdtx.server.compensate;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;

public class CompensateService {

    /** No second compensation has taken over the branch: its redelivery is handed on. */
    public static boolean mqSecondCompensate(String xid, long seq) {
        return false;
    }

    public static boolean isManual(String xid, long seq) {
        Integer status = LocalTxDbHelper.status(DBRoute.base, xid, seq);
        return status != null && status == LocalTxDbHelper.MANUAL;
    }

    public static void compensateSuccess(String xid, long seq) {
        DB.execute(DBRoute.base, "update t_kdtx_received set fstatus = ? where fxid = ? and fseq = ? and fstatus = ?",
                new Object[]{LocalTxDbHelper.ENDED, xid, seq, LocalTxDbHelper.MANUAL});
    }
}
