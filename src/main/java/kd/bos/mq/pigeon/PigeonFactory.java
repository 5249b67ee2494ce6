/*
 * Builds PigeonPublisher instances for named queues. Each path works out the real queue name and
 * its definition, then _createPublisher declares the queue through the "pigeon" QueueDeclare and
 * takes the vhost from the region's server key. Partition publishers are refused.
 */
package kd.bos.mq.pigeon;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;

public class PigeonFactory extends MQFactory {

  private static final Log LOGGER = LogFactory.getLog(PigeonFactory.class);

  @Override
  public MessagePublisher createSimplePublisher(String region, String queueName) {
    // The logical name is mapped to the real queue name. An unknown queue gives a KDException
    // instead of a publisher.
    String queueRealName = QueueManager.getRealQueueName(region, queueName);
    QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
    if (def != null) {
      return this._createPublisher(region, queueRealName, def);
    }
    throw new KDException(BosErrorCode.mqException, "queue not configured for "
            + region + "/" + queueName);
  }

  @Override
  public MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid) {
    // 等待MQ初始化完成
    MQInit.waitForMQFinishInit(region);

    String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(), appid);
    // The appid-specific queue is defined before the publisher for it is created.
    QueueManager._$defineQueue(region, def, appid);
    return this._createPublisher(region, queueRealName, def);
  }

  @Override
  public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
    QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, realQueueName);
    return this._createPublisher(region, realQueueName, def);
  }

  private MessagePublisher _createPublisher(String region, String queueRealName, QueueDef def) {
    try {
      QueueDeclare queueDeclarer = QueueDeclare.get("pigeon");
      // The queue is declared on every publisher creation, using the definition's durability flag.
      queueDeclarer.queueDeclare(region, queueRealName, def.isDuration(),null);
      // 根据region获取vhost
      String serverKey = PigeonmqFactory.getRegionServerKey(region);
      PigeonInfo pigeonInfo = PigeonmqFactory.getPigeonInfo(serverKey);
      return new PigeonPublisher(pigeonInfo.getVhost(), region, queueRealName);
    } catch (Exception | Error t) {
      LOGGER.error("PigeonFactory.createSimplePublisher error", t);
      throw new KDException(t, BosErrorCode.mqException, "error when create publisher");
    }
  }

  @Override
  public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy partitionStrategy) {
    // This always throws, so callers must use another path for partitioned publishing.
    throw new KDException(BosErrorCode.mqException, "can't createPartitionPublisher directly!");
  }
}
