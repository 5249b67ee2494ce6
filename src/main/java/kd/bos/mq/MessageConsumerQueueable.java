/*
 * Consumer whose onMessage ignores the message and never calls the acker.
 */
package kd.bos.mq;

public class MessageConsumerQueueable implements MessageConsumer {
	@Override
	public void onMessage(Object message,String tag,boolean isdup,MessageAcker acker) {
	}


}
