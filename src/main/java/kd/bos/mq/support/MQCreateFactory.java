/*
 * Builds MQ publishers for a region by looking up an MQ implementation by type through an
 * extension factory. Each of the four methods resolves the region's MQ type and substitutes the
 * fake type in lightweight deployments. It then creates the primary publisher. When failover is
 * enabled and the region is not "demo", it also creates a publisher from the failover MQ type and
 * wraps both, together with the region and the real queue name, in a FailoverPublisherWrapper.
 */
package kd.bos.mq.support;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.failover.FailoverConfig;
import kd.bos.mq.failover.FailoverPublisherWrapper;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class MQCreateFactory extends MQFactory {
	/**
	 * Shared by every method; getExtension(type) selects the implementation registered for that MQ
	 * type string.
	 */
	private static ExtensionFactory<MQFactory> mqExtensionFactory = ExtensionFactory.getExtensionFacotry(MQFactory.class);

	/**
	 * Type used instead of the configured MQ type when the instance runs a lightweight deployment.
	 */
	private static final String FAKE_MQ = "fakemq";

	
	@Override
	public MessagePublisher createSimplePublisher(String region, String queue) {
		// The queue name is included in the message so the failing call can be located.
		if (region == null) {
			throw new KDException(BosErrorCode.rocketmqConfiguration, "region cann`t been null: " + region + "/"
					+ queue);
		}
        // 获取mq类型
		String type = QueueManager.getMQType(region);
		// The override applies only to the primary type; the failover type still comes from
		// FailoverConfig.
		if (Instance.isLightWeightDeploy()) {
			type = FAKE_MQ;
		}

		// 创建消息发送者
		final MessagePublisher originPublisher = mqExtensionFactory.getExtension(type).createSimplePublisher(region, queue);

		// region is known to be non-null here, so equals cannot throw. Example: region "demo"
		// returns the primary publisher even when failover is enabled.
		if (FailoverConfig.MQ_FAILOVER_ENABLE && !region.equals("demo")) {
            // 容灾切换
            String failoverMqType = FailoverConfig.getMQType(region);
            // The wrapper receives the resolved real queue name, not the logical queue name.
            String queueRealName = QueueManager.getRealQueueName(region, queue);
            // 获取容灾备MQ的 实例
            final MessagePublisher failoverPublisher = mqExtensionFactory.getExtension(failoverMqType).createSimplePublisher(region, queue);
            return new FailoverPublisherWrapper(region, queueRealName, originPublisher, failoverPublisher);
        }
        return originPublisher;
	}

	@Override
	public MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appid) {
		if (region == null) {
			throw new KDException(BosErrorCode.rocketmqConfiguration, "region cann`t been null: " + region + "/"
					+ queueDef);
		}
		
		String type = QueueManager.getMQType(region);
		if (Instance.isLightWeightDeploy()) {
			type = FAKE_MQ;
		}
				
		final MessagePublisher originPublisher =
				mqExtensionFactory.getExtension(type).$createPublisherWithAppid(region, queueDef, appid);

        if (FailoverConfig.MQ_FAILOVER_ENABLE && !region.equals("demo")){
            // 容灾切换
            String failoverMqType = FailoverConfig.getMQType(region);
            // The real name takes appid into account, matching how this publisher was created.
            String queueRealName = QueueManager.getRealQueueNameWithAppid(region, queueDef.getName(), appid);
            // 获取容灾备MQ的 实例
            final MessagePublisher failoverPublisher =
                    mqExtensionFactory.getExtension(failoverMqType).$createPublisherWithAppid(region, queueDef, appid);
            return new FailoverPublisherWrapper(region, queueRealName, originPublisher, failoverPublisher);
        }
        return originPublisher;
	}

	@Override
	public MessagePublisher $createPublisherWithRealQueueName(String region, String realQueueName) {
        String type = QueueManager.getMQType(region);
		if (Instance.isLightWeightDeploy()) {
		    type = FAKE_MQ;
        }
		
		final MessagePublisher originPublisher =
				mqExtensionFactory.getExtension(type).$createPublisherWithRealQueueName(region, realQueueName);

        if (FailoverConfig.MQ_FAILOVER_ENABLE && !region.equals("demo")){
            // 容灾切换
            String failoverMqType = FailoverConfig.getMQType(region);
            // 获取容灾备MQ的 实例
            final MessagePublisher failoverPublisher =
                    mqExtensionFactory.getExtension(failoverMqType).$createPublisherWithRealQueueName(region, realQueueName);
            // realQueueName is already resolved, so it is passed to the wrapper unchanged.
            return new FailoverPublisherWrapper(region, realQueueName, originPublisher, failoverPublisher);
        }
        return originPublisher;
	}

	@Override
	public MessagePublisher createPartitionPublisher(String region, String queue,
			PartitionStrategy partitionStrategy) {
		if (region == null) {
			throw new KDException(BosErrorCode.mqConfiguration, "region cann`t been null: " + region + "/"
					+ queue);
		}
		
		String type = QueueManager.getMQType(region);
		if (Instance.isLightWeightDeploy()) {
			type = FAKE_MQ;
		}

        // The same partition strategy object is given to the primary publisher and, when used, to
        // the failover publisher.
        final MessagePublisher originPublisher = mqExtensionFactory.getExtension(type).createPartitionPublisher(region, queue, partitionStrategy);

        if (FailoverConfig.MQ_FAILOVER_ENABLE && !region.equals("demo")){
            // 容灾切换
            String failoverMqType = FailoverConfig.getMQType(region);
            String queueRealName = QueueManager.getRealQueueName(region, queue);
            // 获取容灾备MQ的 实例
            final MessagePublisher failoverPublisher = mqExtensionFactory.getExtension(failoverMqType).createPartitionPublisher(region, queue, partitionStrategy);
            return new FailoverPublisherWrapper(region, queueRealName, originPublisher, failoverPublisher);
        }
        return originPublisher;
			}

	
	
}
