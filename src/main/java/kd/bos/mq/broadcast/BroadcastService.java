/*
 * Static entry points for cluster broadcasts. Each send packs a class name, a method name and
 * parameters into a BroadcastItem, turns it into bytes with Java serialization and hands them to
 * the Broadcast singleton, either for everyone or for one app id; MessageReceive decodes the bytes
 * on the other side and calls that method. start registers the receiving consumer. Every public
 * method first checks the disable switch and returns silently when it is set.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BroadcastService {
	
	private static Log logger = LogFactory.getLog(BroadcastService.class);
	
	public static void start() {
		if(broadcastDisable()) {
			return ;
		}
		try {
			// Any exception from creating the broadcaster or from registering is logged and
			// swallowed, so start never throws.
			Broadcast._$getBroadcast().registerBroadcastConsumer();
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	public static void boradcastMessage(String className,String methodName,Object[] params) {
		broadcastMessage(className, methodName, params);
	}

	public static void broadcastMessage(String className,String methodName,Object[] params) {
		if(broadcastDisable()) {
			return ;
		}
		BroadcastItem item = new BroadcastItem();
		item.setClassName(className);
		item.setMethod(methodName);
		item.setParams(params);
		// Every param must be Serializable or toByte throws, and the receiving filter lets through
		// only BroadcastItem and classes from java.lang, java.util and java.math.
		byte[] msgbt = toByte(item);
		Broadcast._$getBroadcast().broadcastMessage(msgbt);
	}

	public static void broadcastMessageContainSelf(String className, String methodName, Object[] params) {
		if (broadcastDisable()) {
			return;
		}

		BroadcastItem item = new BroadcastItem();
		item.setClassName(className);
		item.setMethod(methodName);
		item.setParams(params);
		// With this flag the sending instance handles the message too; without it, MessageReceive
		// drops items whose instance id matches its own.
		item.setBroadcastContainSelf(true);
		byte[] msgbt = toByte(item);
		Broadcast._$getBroadcast().broadcastMessage(msgbt);

	}
	public static void boradcastMessageWithApp(String appId,String className,String methodName,Object[] params) {
		broadcastMessageWithApp(appId,className, methodName, params);
	}
	public static void broadcastMessageWithApp(String appId,String className,String methodName,Object[] params) {
		if(broadcastDisable()) {
			return ;
		}
		BroadcastItem item = new BroadcastItem();
		item.setClassName(className);
		item.setMethod(methodName);
		item.setParams(params);
		byte[] msgbt = toByte(item);
		// The app id is passed through to the broadcaster's two-argument send instead of the one
		// used for everyone.
		Broadcast._$getBroadcast().broadcastMessage(appId,msgbt);
	}

	public static void broadcastMessageContainSelfWithApp(String appId,String className,String methodName,Object[] params) {
		if(broadcastDisable()) {
			return ;
		}
		BroadcastItem item = new BroadcastItem();
		item.setClassName(className);
		item.setMethod(methodName);
		item.setParams(params);
		item.setBroadcastContainSelf(true);
		byte[] msgbt = toByte(item);
		Broadcast._$getBroadcast().broadcastMessage(appId,msgbt);
	}
	
	/**
	 * Any serialization error, such as a param that is not serializable, comes back as an
	 * unchecked RuntimeException wrapping the cause.
	 */
	private static byte [] toByte(Object o) {  
        ObjectOutputStream oos=null;  
        ByteArrayOutputStream baos=null;  
        try{  
            baos=new ByteArrayOutputStream();  
            oos=new ObjectOutputStream(baos);  
            oos.writeObject(o);  
            byte[] bytes=baos.toByteArray();  
            oos.close();  
            return bytes;  
        }catch(Exception e){  
        	throw new RuntimeException(e);
        }  
    } 
	private static boolean broadcastDisable() {
		// Boolean.getBoolean reads the system property boradcast.disable and is true only when it
		// equals "true", ignoring case; if the property is absent or has any other value,
		// broadcasting stays on.
		return Boolean.getBoolean("boradcast.disable");
	}
}
