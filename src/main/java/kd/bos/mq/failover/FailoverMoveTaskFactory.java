/*
 * Queues move jobs for queues under failover and runs them on a single timer thread, which starts
 * 30 seconds after a registration finds no worker. For each job the worker skips queues already
 * marked moved and takes a distributed lock. It then copies batches read from the failover MQ into
 * the origin MQ until a read comes back empty, and marks the queue moved both here and on other
 * instances. The worker stops after an idle wait, and a later registration starts a new one.
 */
package kd.bos.mq.failover;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dlock.DLock;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.QueueManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.CollectionUtils;

public class FailoverMoveTaskFactory {
    private static final Log LOGGER = LogFactory.getLog(FailoverMoveTaskFactory.class);

    //容灾数据回流任务需要用到依赖的扩展工厂
    private static final ExtensionFactory<FailoverMoveTask> moveTaskExtensionFactory = ExtensionFactory.getExtensionFacotry(FailoverMoveTask.class);

    /**
     * Holds at most 2000 pending jobs; put blocks registerTask while the queue is full.
     */
    private final static BlockingQueue<PairMoveTask> taskQueue = new ArrayBlockingQueue<>(2000);

    /**
     * True while a worker is scheduled or running; compareAndSet allows only one at a time.
     */
    private final static AtomicBoolean isMoveTimerInit = new AtomicBoolean(false);

    public static void registerTask(String region, String queueRealName) {
        //demo不需要容灾
        if (region.equals("demo")) {
            return;
        }
        PairMoveTask moveTask = new PairMoveTask(region, queueRealName);
        //投递任务，被中断时忽略
        try{
            taskQueue.put(moveTask);
        }catch (InterruptedException e){
        }
        //线程启动，启动一次
        if (isMoveTimerInit.compareAndSet(false, true)) {
            Timer timer = new Timer("FailoverMoveThread");
            // The task runs the worker loop to its end and then cancels its own timer, so each
            // Timer thread serves a single worker run.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doExecuteMoveTask();
                    timer.cancel();
                }
            },30 * 1000L);
        }
    }
    //执行数据回流任务，队列超时无任务后退出
    private static void doExecuteMoveTask() {
        while(true) {
            try {
                // The wait defaults to 300 seconds and can be set through
                // mq.failover.movethread.timeout; an empty poll ends the worker, and the next
                // registerTask starts a new one.
                PairMoveTask pairMoveTask = taskQueue.poll(Integer.getInteger("mq.failover.movethread.timeout", 300), TimeUnit.SECONDS);
                if(pairMoveTask == null){
                    // The flag is cleared before the emptiness check. A job put in during this
                    // exit is then taken either by this worker, if it wins the compareAndSet, or
                    // by a new worker that registerTask starts.
                    isMoveTimerInit.set(false);
                    //退出前又投递的任务，没有新线程接手时继续执行
                    if (!taskQueue.isEmpty() && isMoveTimerInit.compareAndSet(false, true)) continue;
                    LOGGER.info("All failover task execute success,stop FailoverMoveThread");
                    return;
                }
                //可能别的服务已经迁移成功了
                if (FailoverQueueManager.isMoveStatusSuccess(pairMoveTask.queueRealName)) {
                    continue;
                }
                // The lock is per queue and per mq.debug.queue.tag. If another instance holds it,
                // that instance moves the queue and the worker goes on with the next task.
                DLock dLock = DLock.create("mq_failover_"+pairMoveTask.queueRealName+"_"+System.getProperty("mq.debug.queue.tag", ""));
                if (!dLock.tryLock()) continue;
                try {
                    // ThreadLifeCycleManager start and end wrap each move. The lock is released
                    // and end is called even when doMove throws; the outer catch logs the error
                    // and the loop continues.
                    ThreadLifeCycleManager.start();
                    pairMoveTask.doMove();
                } finally {
                    dLock.unlock();
                    ThreadLifeCycleManager.end();
                }
            } catch (Exception e) {
                LOGGER.error("doExecuteMoveTaskError", e);
            }
        }
    }

    /**
     * One job: a queue name plus two move tasks, one for the region's origin MQ type from
     * QueueManager and one for its failover MQ type from FailoverConfig.
     */
    private static class PairMoveTask{
        String region;

        String queueRealName;

        FailoverMoveTask originMoveTask;

        FailoverMoveTask failoverMoveTask;

        public PairMoveTask(String region, String queueRealName) {
            this.region = region;
            this.queueRealName = queueRealName;
            // The job is built inside registerTask, so both tasks are looked up and initialised
            // before the job is queued.
            this.originMoveTask = moveTaskExtensionFactory.getExtension(QueueManager.getMQType(region),false);
            this.originMoveTask.init(region,queueRealName);
            this.failoverMoveTask = moveTaskExtensionFactory.getExtension(FailoverConfig.getMQType(region),false);
            this.failoverMoveTask.init(region,queueRealName);
        }

        public void doMove(){
            // RUNNING replaces READY. Publishers still treat the queue as not moved and keep
            // sending to the failover MQ while batches are copied.
            FailoverQueueManager.markMoveRunning(queueRealName);
            while(true){
                //获取一批
                List<Message> moveMessageList = failoverMoveTask.getBatchMessageList();
                //没有消息了,退出
                if(CollectionUtils.isEmpty(moveMessageList)){
                    //标记状态成功
                    FailoverQueueManager.markMoveSuccess(queueRealName);
                    //广播其他实例
                    FailoverBroadcastUtil.markMoveSuccess(queueRealName);
                    //等待10毫秒，扫描容灾MQ是否还有最后一批
                    LockSupport.parkNanos(10 * 1000 * 1000L);
                    //最后一批,容灾MQ迁回物理MQ
                    List<Message> moveMessageList1 = failoverMoveTask.getBatchMessageList();
                    //最后一批不为空
                    if(CollectionUtils.isNotEmpty(moveMessageList1)){
                        originMoveTask.move(moveMessageList1);
                        failoverMoveTask.afterMove();
                    }
                    // Both tasks release their resources once, after the final read, whether or
                    // not that read found messages.
                    originMoveTask.recycleResource();
                    failoverMoveTask.recycleResource();
                    return;
                }
                // afterMove runs only after move returns, so the failover side handles a batch
                // only once it is written to the origin MQ. If move throws, doMove ends and the
                // status stays RUNNING.
                originMoveTask.move(moveMessageList);
                failoverMoveTask.afterMove();
            }
        }

        @Override
        public String toString() {
            return "PairMoveTask{" +
                    "region='" + region + '\'' +
                    ", queueRealName='" + queueRealName + '\'' +
                    '}';
        }
    }

}
