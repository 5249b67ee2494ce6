/*
 * Abstract factory for message publishers: simple, partitioned, or, for internal use, tied to an
 * app id or to a literal queue name. get hands out one process-wide MQCreateFactory, which is
 * created on the first call.
 */
package kd.bos.mq;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.MQCreateFactory;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class MQFactory {
    private static volatile MQCreateFactory rabbit = null;
    public abstract MessagePublisher createSimplePublisher(String region, String queueName);
    public abstract MessagePublisher createPartitionPublisher(String region, String queueName, PartitionStrategy strategy);

    @SdkInternal  //扩展的接口， 内部使用 ， 用 $ 前缀标识
    public abstract MessagePublisher $createPublisherWithAppid(String region,QueueDef queueDef, String appId);
    @SdkInternal
    public abstract MessagePublisher $createPublisherWithRealQueueName(String region,String realQueueName);

    /**
     * Double-checked locking on the volatile field means only one thread runs initFactory even
     * when several race on the first call; later calls read the field without taking the lock.
     */
    public static MQFactory get() {
        if (rabbit == null) {
            synchronized (MQFactory.class ){
                if (rabbit == null) {
                    initFactory();
                }
            }
        }
        return rabbit;
    }

    private static void initFactory(){
        rabbit = new MQCreateFactory();

    }

}
