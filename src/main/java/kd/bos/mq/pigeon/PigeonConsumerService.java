/*
 * Provider contract found through ServiceLoader. PigeonConsumer calls start on every provider when
 * it starts and stop when it stops.
 */
package kd.bos.mq.pigeon;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.QueueDef;

//SPI
public interface PigeonConsumerService {

  void start(String region, QueueDef queueDef, String queueName, int concurrency,MessageConsumer messageConsumer);

  void stop(String region, QueueDef queueDef, String queueName, int concurrency,MessageConsumer messageConsumer);
}
