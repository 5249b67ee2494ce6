/*
 * Test consumer that logs each message body as a string and acks it, or discards it when handling
 * throws.
 */
package kd.bos.mq.demo;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class DemoConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(DemoConsumer.class);


    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        try{
            String str=(String)body;
            logger.info(str);

            // The ack comes before the keyword check, so the "rocketmq" log line has no effect on
            // the outcome.
            RequestContext.get();

            //业务处理完成后调用ack回复正确消费
            acker.ack(messageId);

            //测试用，模拟消费端找到rocketmq关键字
            if(str.contains("rocketmq")){
                logger.info("rocketmq's status is running");
            }
        }catch (Exception e){
            // This is also reached when the body is not a String and the cast fails.
            acker.discard(messageId);  //业务处理错误，丢弃消息
        }

    }
}
