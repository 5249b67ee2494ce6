/*
 * Records the outcome of one consumed Pigeon message. A call to ack, deny or discard sets an
 * in-memory status and, when the message is in the general table, writes the matching
 * MessageStatus to its stored row in a new transaction. Only the first of these calls on an
 * instance takes effect, because visitStatus counts calls and later ones return at once. A deny
 * either schedules a retry, delayed by the DelayControlManager.supportMetaTime entry for that
 * retry count, or marks the message failed once the count passes the table's length. Acks also run
 * an optional callback and add to a shared gauge.
 */
package kd.bos.mq.pigeon;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metric.Gauger;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.support.AckedCallBack;
import kd.bos.mq.support.MessageCommonAcker;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;

public class PigeonAcker implements MessageCommonAcker {

  /**
   * Shared by all ackers. The gauge reads it with getAndSet(0), so each metric sample reports the
   * acks since the previous sample and then resets the count.
   */
  private static final AtomicInteger ackMessageSize = new AtomicInteger(0);

  static {
    MetricSystem.gauge("kd.metrics.mq.pigeon.ack.message.size", () -> {
      Gauger<Integer> metricsObj = new Gauger<>();
      metricsObj.setValueSupplier(() -> ackMessageSize.getAndSet(0));
      return metricsObj;
    });
  }

  /**
   * storeDbConfig, messageTable and id together locate the stored row that doUpdate rewrites.
   * messageId is kept but not read here.
   */
  private IStoreDbConfig storeDbConfig;
  private String messageTable;
  private long id;
  private String messageId;

  /**
   * Carried for callers through its getter and setter. The ack logic never reads it.
   */
  private byte[] msgData;

  /**
   * Retries already made before this delivery. Only deny increments it, and the new value is what
   * gets stored.
   */
  private Integer reconsumeTime;

  private int visitStatus = 0;// 是否已经被调用过[ "消息已经被处理"完成的标志 ]
  // 1:acked
  // 2:denied
  // 3:废弃，错误消息不再重发
  private int ackStatus = 0;

  private AckedCallBack ackedCallback;

  public PigeonAcker(IStoreDbConfig storeDbConfig,
                     String messageTable,
                     long id,
                     String messageId,
                     int reconsumeTime) {
    this.storeDbConfig = storeDbConfig;
    this.messageTable = messageTable;
    this.id = id;
    this.messageId = messageId;
    this.reconsumeTime = reconsumeTime;
  }

  public int getAckStatus() {
    return ackStatus;
  }

  public void setAckStatus(int ackStatus) {
    this.ackStatus = ackStatus;
  }

  /**
   * 是否已经发生过自动ACK/DENY
   */
  @Override
  public boolean hasDone() {
    return this.visitStatus > 0;
  }

  @Override
  public synchronized void ack(String messageId) {
    // The post-increment lets only the first call see 0. Because the methods are synchronized, the
    // check and the increment are atomic across concurrent ack, deny and discard calls on one
    // instance.
    if (this.visitStatus++ > 0) return;

    // The status is set before the store update, so isAcked reports true even if the update
    // throws.
    setAckStatus(1);
    update(MessageStatus.SUCCESS.getDesc());
    if (this.ackedCallback != null) {
      ackedCallback.call();
    }
    // The counter is reached only after the update and the callback return without throwing.
    ackMessageSize.incrementAndGet();
  }

  @Override
  public synchronized void deny(String messageId) {
    if (this.visitStatus++ > 0) return;

    this.reconsumeTime++;
    // Example: if supportMetaTime had 3 entries, a stored count of 2 becomes 3 and is retried with
    // delay index 2, while a count of 3 becomes 4 and is marked FAILED.
    if (this.reconsumeTime > DelayControlManager.supportMetaTime.length) {
      setAckStatus(3);
      update(MessageStatus.FAILED.getDesc());
    } else {
      setAckStatus(2);
      update(MessageStatus.RETRY.getDesc(), this.reconsumeTime);
    }
  }

  @Override
  public synchronized void discard(String messageId) {
    if (this.visitStatus++ > 0) return;
    setAckStatus(3);
    update(MessageStatus.DISCARD.getDesc());
  }

  private void update(String status) {
    // -1 tells doUpdate to write only the status, without a retry count or next delivery time.
    this.doUpdate(status, -1);
  }

  private void update(String status, Integer reconsumeTime) {
    this.doUpdate(status, reconsumeTime);
  }

  private void doUpdate(String status, Integer reconsumeTime) {
    // The caller's request timeout context is cleared for the update and restored in finally, even
    // when the update throws.
    RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
    RequestTimeoutContext.set(null);
    try {
      try (TXHandle handle = TX.requiresNew("PIGEON_CONSUMER_ACK")) {
        if (this.messageTable.equals(MessageTable.GENERAL.getDesc())) {
          // A negative count means a status-only update. A count of zero or more also stores that
          // count and the time of the next delivery.
          if (reconsumeTime < 0) {
            QueueMessageEntityHelper.update(storeDbConfig, this.id, status);
          } else {
            QueueMessageEntityHelper.update(storeDbConfig, this.id, status, reconsumeTime, convertDelayDateTime(reconsumeTime));
          }
        } else if (this.messageTable.equals(MessageTable.BIG.getDesc())) {
        }
      }
    } finally {
      RequestTimeoutContext.set(requestTimeoutContext);
    }
  }

  private Date convertDelayDateTime(int reconsumeTime) {
    // deny only reaches this with a count no greater than the table length, so for a non-negative
    // starting count the index stays in bounds. Count 1 maps to entry 0, whose value is added in
    // seconds to the current time.
    int delaySecond = DelayControlManager.supportMetaTime[reconsumeTime - 1];
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND,delaySecond);
    return calendar.getTime();
  }
  @Override
  public boolean isDenied() {
    return ackStatus == 2;
  }

  @Override
  public void setAckedCallBack(AckedCallBack ackedCallback) {
    this.ackedCallback = ackedCallback;
  }

  @Override
  public boolean isAcked() {
    return ackStatus == 1;
  }

  @Override
  public boolean isDiscarded() {
    return ackStatus == 3;
  }

  public byte[] getMsgData() {
    return msgData;
  }

  public void setMsgData(byte[] msgData) {
    this.msgData = msgData;
  }
}
