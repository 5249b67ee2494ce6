/*
 * Stores dead-letter messages in t_dlx_message on the basedata route, keyed by fid. insert either
 * adds a new row with status 0 and returns 0, or raises the fcount of a fid that is already stored
 * and returns the new count. onlyInsert only adds rows, and update sets the status.
 */
package kd.bos.mq.dlx;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MessageRecord{
    private static final String INSERT_SQL = "insert into t_dlx_message(fid,fstatus,fcreatetime,fupdatetime,fmessage,fregion,fqueue) values(?,?,?,?,?,?,?)";
    private static final String EXIST_SQL = "select fid,fcount from t_dlx_message where fid = ?";
    private static final String UPDATE_COUNT_SQL = "update t_dlx_message set fupdatetime = ?,fcount = ? where fid = ?";
    private static final String UPDATE_SQL = "update t_dlx_message set fstatus = ?,fupdatetime = ? where fid = ?";

    public static int insert(long fid,byte[] body,String region,String queueName){
        Date date = new Date();
        // The query gives -1 when the fid has no row, and the stored fcount when it has one.
        int errorCount = DB.query(DBRoute.basedata, EXIST_SQL, new Object[]{fid}, resultSet -> {
            if(resultSet.next()){
                return resultSet.getInt("fcount");
            }
            return -1;
        });
        // A count already at DLXConfig.SEND_ERROR_COUNT comes back unchanged, so the row stops
        // counting at that limit. For example, with a limit of 3, a stored fcount of 2 is written
        // as 3 and 3 is returned; the next call returns 3 without writing.
        if(errorCount >= DLXConfig.SEND_ERROR_COUNT){
            return errorCount;
        }
        if(errorCount >= 0){
            DB.execute(DBRoute.basedata,UPDATE_COUNT_SQL,new Object[]{date,++errorCount,fid});
        }else{
            // A new row gets status 0 and the same time for create and update; fcount is not set
            // here.
            DB.execute(DBRoute.basedata,INSERT_SQL,new Object[]{fid,0,date,date,body,region,queueName});
            errorCount = 0;
        }
        return errorCount;
    }

    /**
     * Inserts a new fid; a fid stored already (the message arrived again) counts as inserted.
     */
    public static boolean onlyInsert(long fid,byte[] body,String region,String queueName){
        Date date = new Date();
        if(DB.query(DBRoute.basedata, EXIST_SQL, new Object[]{fid}, resultSet -> resultSet.next())){
            return true;
        }
        return DB.execute(DBRoute.basedata,INSERT_SQL,new Object[]{fid,0,date,date,body,region,queueName});
    }

    public static boolean update(int status , long fid){
         return DB.execute(DBRoute.basedata,UPDATE_SQL,new Object[]{status,new Date(),fid});
    }
}
