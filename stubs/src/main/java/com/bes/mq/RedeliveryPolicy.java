// Stand-in for the vendor's JMS client redelivery policy (BES MQ); hands on to ActiveMQ's
// (maximum redeliveries, initial delay, back-off are inherited).
package com.bes.mq;

public class RedeliveryPolicy extends org.apache.activemq.RedeliveryPolicy {
}
