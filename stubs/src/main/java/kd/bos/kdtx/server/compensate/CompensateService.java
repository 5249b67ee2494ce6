// Stand-in for the distributed-transaction service's compensation answers, read from the consumers'
// received marks (kd.bos.kdtx.common.localtx.LocalTxDbHelper). The service is given no route; every
// route is the one database of kd.bos.db.DB, so it reads the marks on the base route. A mark is MANUAL
// only when an operator hands the branch to manual compensation, which this stand-in does not offer.
package kd.bos.kdtx.server.compensate;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;

public class CompensateService {

    /** A redelivery of a branch that its consumer has already ended is not handed on again. */
    public static boolean mqSecondCompensate(String xid, long seq) {
        Integer status = LocalTxDbHelper.status(DBRoute.base, xid, seq);
        return status != null && status == LocalTxDbHelper.ENDED;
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
