/*
 * Periodically re-sends dead letters stored in t_dlx_message, on only one server at a time, chosen
 * by the "dlx-message" election. When this node becomes master, a new ScanTask is scheduled on one
 * shared Timer. Losing mastership cancels that task, and a later election can schedule a fresh
 * one. Each run goes through every account of the environment with that account's request context.
 * It reads up to ten pending rows per account, decodes each message and passes it to the JVM-wide
 * dead-letter publisher.
 */
package kd.bos.mq.dlx;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.threads.ThreadPools;

/**
 * 定时扫描存储的死信并重新转发，通过选主保证只有一台server执行扫描
 */
public class DLXService {

    /**
     * One Timer for the JVM. It is never cancelled, so it can take new tasks after each new
     * mastership.
     */
    private static final Timer messageScan = new Timer("mq-dlx-messageScanTask");

    /**
     * Set true while a scan task is scheduled. compareAndSet makes repeated master notifications
     * schedule only one task and repeated loss notifications cancel only once.
     */
    private static AtomicBoolean isStarted = new AtomicBoolean();

    /**
     * Volatile, so the thread handling lost mastership sees the task created by the thread that
     * handled becoming master.
     */
    private static volatile TimerTask scanTask;

    public static void start() {

        Elector elector = ElectFactory.getElector("dlx-message");

        elector.registerListener(new ElectorListener() {

            @Override
            public void notifyMaster() {
                if (elector.isMaster() && isStarted.compareAndSet(false,true)) {
                    scanTask = new ScanTask();
                    // A cancelled TimerTask cannot be scheduled again, hence a new ScanTask each
                    // time. The first run comes after 500000 ms (8 min 20 s), then one every
                    // 300000 ms (5 min).
                    messageScan.scheduleAtFixedRate(scanTask, 500000,300000);
                }
            }

            @Override
            public void notifyLostMaster() {
                if (isStarted.compareAndSet(true,false)){
                    // 只取消扫描任务，Timer保留以便重新成为master时再次调度
                    TimerTask task = scanTask;
                    if (task != null) {
                        task.cancel();
                    }
                    // purge drops the cancelled task from the Timer's queue right away instead of
                    // leaving it until its next due time.
                    messageScan.purge();
                }
            }
        });
        elector.start();
    }


    private static class ScanTask extends TimerTask {

        /**
         * Built once at class load. With the default mq.dlx.error.count of 3, only rows with
         * status 0 and fcount below 3 are picked, at most ten per account per run.
         */
        private static final String SCAN_SQL = "select top 10 fid,fmessage,fstatus,fregion,fqueue from t_dlx_message where fstatus = 0 and fcount < " + DLXConfig.SEND_ERROR_COUNT;

        @Override
        public void run() {

            // The whole scan is handed to ThreadPools.executeOnce under the name "message_scan".
            ThreadPools.executeOnce("message_scan",()->{
                List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
                accounts.forEach(account -> {
                    RequestContextInfo rc = new RequestContextInfo(account.getTenantId(),account.getAccountId());
                    // The context is set up and closed per account, so each account's query and
                    // sends run in that account's context. A failure in one account is logged and
                    // the next account is scanned.
                    try(AutoCloseable ignored = rc.setupThreadRequestContext()) {
                        List<JSONObject> messageList = new ArrayList<>(10);

                        // Rows are first copied into the list and sent only after the query
                        // returns, so no send happens while the result set is open.
                        DB.query(DBRoute.basedata, SCAN_SQL, resultSet -> {
                            while (resultSet.next()) {
                                JSONObject json = new JSONObject();
                                json.put("region",resultSet.getString("fregion"));
                                json.put("queue",resultSet.getString("fqueue"));
                                json.put("fid",resultSet.getLong("fid"));
                                json.put("message",resultSet.getBytes("fmessage"));
                                messageList.add(json);
                            }
                            return null;
                        });

                        // A row that fails to decode or send is logged with its fid, and the
                        // remaining rows are still tried.
                        for (JSONObject jsonObject : messageList) {
                            try {
                                byte[] bytes = jsonObject.getBytes("message");
                                Message message = MessageSerde.get().decode(bytes);
                                String region =  jsonObject.getString("region");
                                String queue =  jsonObject.getString("queue");

                                // The acker is null, so a publisher that acks or denies will throw
                                // here, and the catch logs and skips that row.
                                DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region,queue,message,"",null);
                            } catch (Exception e) {
                                ExceptionLogger.log("message scan task error,fid:" + jsonObject.getLong("fid"), e);
                                continue;
                            }
                        }
                    } catch (Exception e){
                        ExceptionLogger.log("message scan task error",e);
                    }
                });
            });
        }
    }
}
