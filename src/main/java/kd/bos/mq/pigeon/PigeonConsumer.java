/*
 * Adapts a Pigeon queue consumer to the Consumer contract. start and $$stop record the running
 * state, register or remove the queue's concurrency with PigeonConsumerManager, and pass the
 * region, queue definition and handler to every PigeonConsumerService provider found by
 * ServiceLoader. The getters expose the settings given to the constructor.
 */
package kd.bos.mq.pigeon;

import java.util.Date;
import java.util.ServiceLoader;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;

public class PigeonConsumer implements Consumer {

  private String region;

  private String queueName;

  private boolean autoAck;

  private int concurrency;

  private MessageConsumer mc;

  private volatile boolean isStartedFlag;

  private Date startAt;

  public PigeonConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc) {
    this.region = region;
    this.queueName = queueName;
    this.autoAck = autoAck;
    this.concurrency = concurrency;
    this.mc = mc;
    // The manager's counter goes up when the object is built, not when start is called.
    PigeonConsumerManager.getConsumerounter().inc();
  }

  @Override
  public void start() {
    this.isStartedFlag = true;
    this.startAt = new Date();
    PigeonConsumerManager.registConcurrency(this.queueName, this.concurrency);
    // The stored queueName is treated as the real name when the queue definition is looked up.
    QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(this.region, this.queueName);
    // Each ServiceLoader.load call makes new provider instances, so stop runs on different
    // provider objects than start did.
    for (PigeonConsumerService tempConsumerService : ServiceLoader.load(PigeonConsumerService.class)) {
      tempConsumerService.start(this.region,queueDef,this.queueName,this.concurrency,this.mc);
    }
  }

  @Override
  public boolean isAutoAck() {
    return autoAck;
  }

  @Override
  public int getConcurrency() {
    return this.concurrency;
  }

  @Override
  public MessageConsumer getMessageConsumer() {
    return this.mc;
  }

  @Override
  public void $$stop() {
    this.isStartedFlag = false;
    // The concurrency is removed before the providers are told to stop.
    PigeonConsumerManager.removeConcurrency(this.queueName);
    QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(this.region, this.queueName);
    for (PigeonConsumerService tempConsumerService : ServiceLoader.load(PigeonConsumerService.class)) {
      tempConsumerService.stop(this.region,queueDef,this.queueName,this.concurrency,this.mc);
    }
  }

  @Override
  public void setConcurrency(int concurrency) {
    // Only the field changes. PigeonConsumerManager is not told about the new value until the next
    // start or stop call.
    this.concurrency = concurrency;
  }

  @Override
  public boolean isStarted() {
    return this.isStartedFlag;
  }

  @Override
  public Date getStartAt() {
    return this.startAt;
  }

  @Override
  public String getRegion() {
    return region;
  }

  @Override
  public String getQueueName() {
    return queueName;
  }
}
