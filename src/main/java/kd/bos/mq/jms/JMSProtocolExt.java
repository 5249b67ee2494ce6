/*
 * Optional broker extras: dead-letter queue support and names, plus a broker-URL hook that
 * defaults to doing nothing.
 */
package kd.bos.mq.jms;

public interface JMSProtocolExt {

    default void setBrokerUrlAndOptimize(final JMSInfo jmsInfo, final String brokerUrl) throws Exception {

    }

    boolean supportDLQ();

    String obtainShardDLQName();

    String obtainPrivateDLQName(String queueName);

}
