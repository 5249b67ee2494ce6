/*
 * Implements MQGrayManager with no-op behaviour. shutdown and deleteQueue do nothing, both counts
 * return 0, and registerConsumer returns null instead of a Consumer.
 */
package kd.bos.mq.pigeon;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.MQGrayManager;

public class PigeonGrayManager implements MQGrayManager {

  @Override
  public void shutdown() {

  }

  @Override
  public long messageCount(String region, String queueName) {
    return 0;
  }

  @Override
  public long consumerCount(String region, String queueName) {
    return 0;
  }

  @Override
  public void deleteQueue(String region, String queueName) {
    //do nothing
  }

  @Override
  public Consumer registerConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc, int maxQueueLength) {
    return null;
  }
}
