/*
 * Receives each message with its tag, a duplicate flag and an acker; the routing key defaults to
 * null.
 */
package kd.bos.mq;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface MessageConsumer {
	public void onMessage(Object message,String tag,boolean isdup,MessageAcker acker);
	default String getRouteKey() {
		return null;
	}

}
