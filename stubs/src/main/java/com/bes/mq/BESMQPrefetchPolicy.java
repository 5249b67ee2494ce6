// Stand-in for the vendor's JMS client prefetch policy (BES MQ); hands on to ActiveMQ's
// (setQueuePrefetch, setTopicPrefetch are inherited).
package com.bes.mq;

import org.apache.activemq.ActiveMQPrefetchPolicy;

public class BESMQPrefetchPolicy extends ActiveMQPrefetchPolicy {
}
