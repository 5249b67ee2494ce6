/*
 * Abstract broadcast transport with one lazily created process-wide instance. The first call to
 * _$getBroadcast picks the implementation once: in lightweight deployment a class loaded by name,
 * otherwise the extension registered for the MQ type that QueueManager reports. Implementations
 * register the receiving consumer and send serialized bytes, either to all or to one app id.
 */
package kd.bos.mq.broadcast;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.resource.Resources;

public abstract class Broadcast {

	private static ExtensionFactory<Broadcast> broadcastFactory = ExtensionFactory.getExtensionFacotry(Broadcast.class);

	private static volatile Broadcast broad = null;

	/**
	 * Double-checked locking on the volatile field lets only one thread run initBroad; later calls
	 * read the field without locking.
	 */
	public static Broadcast _$getBroadcast() {
		if (broad == null) {
			synchronized (Broadcast.class) {
				if (broad == null) {
					initBroad();
				}
			}
		}
		return broad;
	}

	private static void initBroad() {
		if (Instance.isLightWeightDeploy()) {
			try {
				broad = (Broadcast) Class.forName("kd.bos.fake.mq.RabbitBroadcastFake").newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				// A class that cannot be loaded or instantiated is rethrown as KDException; broad
				// stays null, so the next call tries again.
				throw new KDException(e, BosErrorCode.rabbitmqException,
						Resources.getString("初始化 RabbitFactoryFake 錯誤", "Broadcast_0", "bos-mq"));
			}
		}else {
			String type=QueueManager.getMQType("");
			broad= broadcastFactory.getExtension(type);
		}
	}

	public abstract void registerBroadcastConsumer();

	public abstract void broadcastMessage(byte messages[]);

	public abstract void broadcastMessage(String appId, byte[] messages);
}
