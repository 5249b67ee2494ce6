// Stand-in for the platform's in-JVM lightweight MQ factory, registered as MQ type "fakemq"
// (META-INF/kd/platform-extensions/kd.bos.mq.MQFactory) and used by MQCreateFactory for that type and
// on a lightweight deployment: publishers onto the in-JVM queue of the real queue name
// (RabbitPublisherFake). Partition publishers come from the module's MqFactoryWrapper.
package kd.bos.fake.mq;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;

public class RabbitFactoryFake extends MQFactory {

    @Override
    public MessagePublisher createSimplePublisher(String region, String queueName) {
        String queueRealName = QueueManager.getRealQueueName(region, queueName);
        if (QueueManager.getQueueDefWithRealQueueName(region, queueRealName) == null) {
            throw new KDException(BosErrorCode.mqException, "queue not configured for " + region + "/" + queueName);
        }
        return new RabbitPublisherFake(region, queueRealName);
    }

    @Override
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appId) {
        MQInit.waitForMQFinishInit(region);
        QueueManager._$defineQueue(region, queueDef, appId);
        return new RabbitPublisherFake(region, QueueManager.getRealQueueNameWithAppid(region, queueDef.getName(), appId));
    }

    @Override
    public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
        return new RabbitPublisherFake(region, realQueueName);
    }

    @Override
    public MessagePublisher createPartitionPublisher(String region, String queueName, PartitionStrategy strategy) {
        throw new KDException(BosErrorCode.mqException, "can't createPartitionPublisher directly!");
    }
}
