/*
 * Wraps a consumer so that each message can be handled under a timeout handle. The enable flag is
 * read from a system property on every message. The timeout length is a static value loaded from
 * configuration when the class initializes and refreshed when that configuration changes. Route
 * key lookups go straight to the wrapped consumer.
 */
package kd.bos.mq.support;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.govern.timeout.TimeoutHandle;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 包装自定义消费者
 */
public class MessageConsumerWrapper implements MessageConsumer {

    private static final String CONSUME_TIMEOUT_ENABLE_KEY = "mq.consumer.consume.timeout.enable";

    private static final String CONSUME_TIMEOUT_KEY = "mq.consumer.consume.timeout";

    /**
     * Default of 3,600,000, replaced during class initialization by the configured value when one
     * exists.
     */
    public static int CONSUME_TIMEOUT_VALUE = 3600 * 1000;

    static {
        CONSUME_TIMEOUT_VALUE = ConfigurationUtil.getInteger(CONSUME_TIMEOUT_KEY, CONSUME_TIMEOUT_VALUE);
        ConfigurationUtil.observeChange(CONSUME_TIMEOUT_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // Integer.getInteger reads a system property and keeps the current value when that
                // property is missing or not an integer.
                CONSUME_TIMEOUT_VALUE = Integer.getInteger(CONSUME_TIMEOUT_KEY, CONSUME_TIMEOUT_VALUE);
            }
        });
    }

	private MessageConsumer messageConsumer;
	
	public MessageConsumerWrapper(MessageConsumer messageConsumer) {
		this.messageConsumer = messageConsumer;
	}

	@Override
	public void onMessage(Object message, String messageId,boolean reconsume, MessageAcker acker) {
        // Because the flag is read for each message, changing the property affects the next
        // message without a restart.
        boolean consumeTimeoutEnable = "true".equals(System.getProperty(CONSUME_TIMEOUT_ENABLE_KEY, "false"));
        if (consumeTimeoutEnable){
            // try-with-resources closes the handle even when the delegate throws.
            try(TimeoutHandle timeoutHandle = TimeoutHandleFactory.get()){
                timeoutHandle.start(new RequestTimeoutContext("mqConsumerTimeout", "mqConsumer", CONSUME_TIMEOUT_VALUE));
                messageConsumer.onMessage(message, messageId, reconsume ,acker);
            }
        }else {
            messageConsumer.onMessage(message, messageId, reconsume ,acker);
        }
		

		
	}

	@Override
	public String getRouteKey() {
		return messageConsumer.getRouteKey();
	}

	

}
