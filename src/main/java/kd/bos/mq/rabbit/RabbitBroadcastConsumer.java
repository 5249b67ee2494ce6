/*
 * Passes each broadcast delivery to MessageReceive and settles it through a manual RabbitAcker.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import kd.bos.mq.broadcast.MessageReceive;

public class RabbitBroadcastConsumer extends DefaultConsumer {

	public RabbitBroadcastConsumer(Channel channel) {
		super(channel);
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)

			throws IOException {
		RabbitAcker acker = new RabbitAcker(getChannel(), false);
		String messageId = String.valueOf(envelope.getDeliveryTag());
		boolean isRedeliver = envelope.isRedeliver();

		try {
			MessageReceive.instance().onMessage(body);

			super.handleDelivery(consumerTag, envelope, properties, body);
			acker.ack(messageId);
		} catch (Exception e) {
			// A failed first delivery is requeued, and one that fails again on redelivery is
			// discarded. A failing message therefore gets one retry, unless it already arrived
			// marked as redelivered.
			if (isRedeliver) {
				acker.discard(messageId);
			} else {
				acker.deny(messageId);
			}
			ExceptionLogger.log("consume broadcast message error", e);
		}

	}

}
