// Stand-in for the vendor's JMS client pooled connection factory (BES MQ); hands on to
// ActiveMQ's pool, under the vendor's setter names.
package com.bes.mq.pool;

public class PooledConnectionFactory extends org.apache.activemq.pool.PooledConnectionFactory {

    public void setMaxSessionsPerConnection(int maxSessions) {
        setMaximumActiveSessionPerConnection(maxSessions);
    }

    public void setBlockClient(boolean block) {
        setBlockIfSessionPoolIsFull(block);
    }
}
