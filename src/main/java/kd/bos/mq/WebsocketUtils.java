/*
 * Static helpers that hand out a JMS session and broadcast a single string message to every
 * instance, the sender included.
 */
package kd.bos.mq;

import javax.jms.Session;

import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.jms.JMSSessionFactory;

public class WebsocketUtils {
	
	public static Session getJMSSession() {
		return JMSSessionFactory.getSession(null, true);
	}
	
	public static void broadcastMessage(String className,String method,String message) {
		// The string becomes the only entry of the params array, and the ContainSelf variant makes
		// the sending instance run the method as well.
		BroadcastService.broadcastMessageContainSelf(className, method, new Object[] {message});
	}
}
