/*
 * Hands the received bytes straight to the shared MessageReceive instance.
 */
package kd.bos.mq.broadcast;

public class MessageRecive {
	
	public void onMessage(byte [] messages) {
		MessageReceive.instance().onMessage(messages);
	}

}
