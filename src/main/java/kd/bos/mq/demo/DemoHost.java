/*
 * Runs the demo end to end in one JVM. A log4j appender counts down a latch when DemoConsumer logs
 * either expected text. The services start, and the send runs inside a TX block. The process exits
 * with status 0 if both counts arrive within the wait, and 1 otherwise.
 */
package kd.bos.mq.demo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mq.init.MQService;

/**
 * 示例宿主：像平台一样启动MQService和DemoMQService，在数据库事务中发送demo消息，
 * 等DemoConsumer把两条消息都打印出来后退出。选择MQ用 -Dmq.server=...
 */
public class DemoHost {

    public static void main(String[] args) throws Exception {
        // Two counts, one per expected text; any further matching log event also counts down.
        CountDownLatch consumed = new CountDownLatch(2);
        // 挂在root的console之后：计数时这一行已经打印出来
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                String msg = String.valueOf(event.getMessage());
                if (DemoConsumer.class.getName().equals(event.getLoggerName())
                        && (msg.equals("helloack0") || msg.equals("dennnnny1"))) {
                    consumed.countDown();
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        new MQService().start();
        DemoMQService demo = new DemoMQService();
        demo.start();
        // 平台给每个请求一个上下文（账套等），发送方读取它
        RequestContext.create(true);
        try (TXHandle tx = TX.requiresNew()) {
            demo.sendMqMsg();
        }
        // Waits demo.wait.seconds, 60 by default. The exit code lets a script tell whether
        // consumption finished.
        boolean done = consumed.await(Long.getLong("demo.wait.seconds", 60), TimeUnit.SECONDS);
        System.out.println(done ? "demo messages consumed" : "demo messages not consumed");
        System.exit(done ? 0 : 1);
    }
}
