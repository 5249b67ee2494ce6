/*
 * Receiving side of broadcasts: bytes are deserialized under a class filter into a BroadcastItem,
 * and the named method of the named class is found by reflection and invoked with the item's
 * params. One shared instance serves all callers, and each found method is cached by class plus
 * method name, so the declared-method scan runs once per pair.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.thread.ThreadLifeCycleManager;

public class MessageReceive {

	private static MessageReceive messageReceiveInstance = new MessageReceive();

	// A broadcast is a BroadcastItem whose params are plain values; any other class is refused.
	private static final ObjectInputFilter BROADCAST_FILTER = ObjectInputFilter.Config
			.createFilter("kd.bos.mq.broadcast.BroadcastItem;java.lang.*;java.util.*;java.math.*;!*");

	public static MessageReceive instance() {
		return messageReceiveInstance;
	}

	private Map<String, Method> methodCache = new ConcurrentHashMap<>();

	public void onMessage(byte[] messages) {
		try {
			// start and end bracket each message, and end sits in finally so it runs even when
			// decoding throws; decoding errors reach the caller, while errors during invocation
			// are only logged.
			ThreadLifeCycleManager.start();
			BroadcastItem item = (BroadcastItem) fromByte(messages);
			dealMesssage(item);
		}finally {
			ThreadLifeCycleManager.end();
		}
	}

	private void dealMesssage(BroadcastItem message) {

		// Items sent by this same instance are skipped unless they are marked to include the
		// sender.
		if (Instance.getInstanceId().equals(message.getInstanceid()) && !message.isBroadcastContainSelf()) {
			return;
		}
		try {
			Method m = null;
			// The key is the class name and the method name joined with no separator.
			String methodKey = message.getClassName() + message.getMethod();
			Class<?> c = Class.forName(message.getClassName());
			if (!methodCache.containsKey(methodKey)) {
				synchronized (MessageReceive.class) {
					if (!methodCache.containsKey(methodKey)) {
						// Only the first declared method with a matching name is cached, so
						// overloads are not told apart by parameter types.
						Method[] methods = c.getDeclaredMethods();
						for (Method method : methods) {
							if (method.getName().equals(message.getMethod())) {
								m = method;
								methodCache.put(methodKey, m);
								break;
							}
						}
					}
				}
			}
			// The Class object is passed as the invoke target, which reflection ignores for static
			// methods; if no method matched, get returns null and the resulting exception is
			// logged like any other.
			methodCache.get(methodKey).invoke(c, message.getParams());
		} catch (Exception e) {
			ExceptionLogger.log("consume broadcast messgae error", e);
		}
	}

	private static Object fromByte(byte[] bytes) {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			ois.setObjectInputFilter(BROADCAST_FILTER);
			return ois.readObject();
		} catch (Exception e) {

			throw new RuntimeException(e);
		}
	}
}
