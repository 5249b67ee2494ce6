/*
 * Adapts the generic JMS layer to BES MQ by normalising the broker URL during config parsing,
 * building a pooled connection factory and naming dead-letter queues. setBrokerUrlAndOptimize
 * rewrites the URL into failover form with the inactivity timeout set to zero. It also records the
 * hosts and port that BESJMSAdmin later uses and sets unset flags to "false".
 * createConnectionFactory wraps a BESMQConnectionFactory in a PooledConnectionFactory. The send
 * timeout, prefetch, per-connection thread pool, redelivery and pool limits all come from system
 * properties with built-in defaults.
 */
package kd.bos.mq.jms.bes;

import com.bes.mq.BESMQConnectionFactory;
import com.bes.mq.BESMQPrefetchPolicy;
import com.bes.mq.RedeliveryPolicy;
import com.bes.mq.pool.PooledConnectionFactory;
import com.bes.mq.util.URISupport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.jms.AbstractJMSProtocol;
import kd.bos.mq.jms.JMSInfo;
import kd.bos.util.StringUtils;

public class BESJMSProtocol extends AbstractJMSProtocol {

    private static final Log logger = LogFactory.getLog(BESJMSProtocol.class);

    /**
     * System property that defaults to "true"; any other value keeps the configured URL, although
     * hosts and port are still extracted.
     */
    private static final String MQ_BES_BROKER_URL_OPTIMIZE = "mq.bes.brokerUrl.optimize";

    /**
     * URL parameter given the value 0 on each broker URI unless the URI already mentions it.
     */
    private static final String MAX_INACTIVITY_DURATION = "protocolFormat.maxInactivityDuration";

    private static final String MQ_BES_SEND_TIMEOUT = "mq.bes.send.timeout";

    private static final String MQ_BES_QUEUE_PREFETCH = "mq.bes.queue.prefetch";

    private static final String MQ_BES_TOPIC_PREFETCH = "mq.bes.topic.prefetch";

    private static final String MQ_BES_SESSION_MAX = "mq.bes.perConnection.maxSession";

    private static final String MQ_BES_BLOCK_CLIENT = "mq.bes.blockClient";

    private static final String MQ_BES_REDELIVER_MAX_TIMES = "mq.bes.redeliver.maxTimes";

    private static final String MQ_BES_REDELIVER_INITIAL_DELAY = "mq.bes.redeliver.initialDelay";

    private static final String MQ_BES_REDELIVER_ACK_OFF_MULTIPLIER = "mq.bes.redeliver.ackOffMultiplier";

    private static final String MQ_BES_CONNECTION_MAX_THREAD_POOL_SIZE = "mq.bes.connection.maxThreadPoolSize";

    private static final String SHARD_DEAD_LETTER_QUEUE = "BESMQ.DLQ.QUEUE";

    /**
     * Prefix for per-queue dead-letter names: the original queue name is appended after the
     * trailing dot.
     */
    private static final String PRI_DEAD_LETTER_QUEUE = "BESMQ.DLQ.QUEUE.";

    @Override
    public void setBrokerUrlAndOptimize(JMSInfo jmsInfo, String brokerUrl) throws URISyntaxException {
        // Two parses of the same URL: the old one is the fallback that is stored when optimisation
        // is off, and the new one collects the rewrites.
        URI oldBrokerURI = new URI(brokerUrl);
        URI newBrokerURI = new URI(brokerUrl);
        StringBuilder hosts = new StringBuilder();
        int port = 0;
        Map<String, String> optimizeParam = new HashMap<>();
        optimizeParam.put(MAX_INACTIVITY_DURATION, "0");

        if (oldBrokerURI.getScheme().equals("failover")) {
            boolean needReplace = false;
            URISupport.CompositeData compositeData = URISupport.parseComposite(oldBrokerURI);
            for (int i = 0; i < compositeData.getComponents().length; i++) {
                URI component = compositeData.getComponents()[i];
                if (StringUtils.isNotEmpty(component.getHost()) && component.getPort() > 0) {
                    needReplace = true;
                    if (i != 0) {
                        hosts.append(",");
                    }
                    hosts.append(component.getHost());
                    port = component.getPort();

                    // The check looks at the whole component string, so a value the user set
                    // explicitly is kept.
                    if (!component.toString().contains(MAX_INACTIVITY_DURATION)) {
                        compositeData.getComponents()[i] = URISupport.applyParameters(component, optimizeParam);
                    }
                }
            }
            // If no component had both host and port, the URL is left as configured.
            newBrokerURI = needReplace ? compositeData.toURI() : newBrokerURI;
        } else if (StringUtils.isNotEmpty(oldBrokerURI.getHost()) && oldBrokerURI.getPort() > 0) {
            hosts.append(oldBrokerURI.getHost());
            port = oldBrokerURI.getPort();
            if (!oldBrokerURI.toString().contains(MAX_INACTIVITY_DURATION)) {
                newBrokerURI = URISupport.applyParameters(oldBrokerURI, optimizeParam);
            }
            newBrokerURI = new URI("failover://(" + newBrokerURI.toString() + ")");
        }

        if ("true".equals(System.getProperty(MQ_BES_BROKER_URL_OPTIMIZE, "true"))) {
            oldBrokerURI = newBrokerURI;
        }
        jmsInfo.setBrokerUrl(oldBrokerURI.toString());
        jmsInfo.setHosts(hosts.toString());
        jmsInfo.setPort(port);

        // Flags left empty by the config become "false", so later "true".equals checks see an
        // explicit value.
        if (StringUtils.isEmpty(jmsInfo.getEnableManualDelay())) {
            jmsInfo.setEnableManualDelay("false");
        }
        if (StringUtils.isEmpty(jmsInfo.getEnableManualReconnect())) {
            jmsInfo.setEnableManualReconnect("false");
        }
        if (StringUtils.isEmpty(jmsInfo.getEnableSelector())) {
            jmsInfo.setEnableSelector("false");
        }
    }

    @Override
    public ConnectionFactory createConnectionFactory(JMSInfo jmsInfo) {
        PooledConnectionFactory pooledConnectionFactory = new PooledConnectionFactory();
        pooledConnectionFactory.setConnectionFactory(createConnectionFactory0(jmsInfo));
        // Pool size comes from mq.jms.connection.max, defaulting to the inherited
        // DEFAULT_CONNECTION_COUNT, the same divisor used for the thread pool below.
        pooledConnectionFactory.setMaxConnections(Integer.getInteger("mq.jms.connection.max", DEFAULT_CONNECTION_COUNT));
        pooledConnectionFactory.setMaxSessionsPerConnection(Integer.getInteger(MQ_BES_SESSION_MAX, 4096));
        // Defaults to false unless mq.bes.blockClient is set.
        pooledConnectionFactory.setBlockClient(Boolean.parseBoolean(System.getProperty(MQ_BES_BLOCK_CLIENT, "false")));
        return pooledConnectionFactory;
    }

    @Override
    public Connection createConnection(ConnectionFactory connectionFactory, String serverKey) throws JMSException {
        return connectionFactory.createConnection();
    }

    @Override
    public boolean supportDLQ() {
        // Dead-letter queues are supported, so the shared and per-queue names below apply.
        return true;
    }

    @Override
    public String obtainShardDLQName() {
        return SHARD_DEAD_LETTER_QUEUE;
    }

    @Override
    public String obtainPrivateDLQName(String originQueueName) {
        return PRI_DEAD_LETTER_QUEUE + originQueueName;
    }

    private static ConnectionFactory createConnectionFactory0(JMSInfo jmsInfo) {
        ConnectionFactory connectionFactory;
        try {
            BESMQConnectionFactory besmqConnectionFactory = new BESMQConnectionFactory();
            besmqConnectionFactory.setUserName(jmsInfo.getUsername());
            besmqConnectionFactory.setPassword(jmsInfo.getPassword());
            besmqConnectionFactory.setBrokerURL(jmsInfo.getBrokerUrl());
            besmqConnectionFactory.setSendTimeout(Integer.getInteger(MQ_BES_SEND_TIMEOUT, 120000));
            // Persistent messages are sent synchronously, bounded by the send timeout set just
            // above, which defaults to 120000.
            besmqConnectionFactory.setSyncSendPersistentMessage(true);
            // 线程池总大小按最大连接数平分
            int allMaxPoolSize = Integer.getInteger(MQ_BES_CONNECTION_MAX_THREAD_POOL_SIZE, 200) / Integer.getInteger("mq.jms.connection.max", DEFAULT_CONNECTION_COUNT);
            // The total from mq.bes.connection.maxThreadPoolSize (default 200) is split by integer
            // division: 200 across 4 connections gives 50, and 200 across 3 gives 66.
            besmqConnectionFactory.setMaxThreadPoolSize(allMaxPoolSize);
            besmqConnectionFactory.setWatchTopicNotifications(false);
            // The client id prefix is this instance's id.
            besmqConnectionFactory.setClientIDPrefix(Instance.getInstanceId());
            BESMQPrefetchPolicy prefetchPolicy = besmqConnectionFactory.getPrefetchPolicy();
            // Queue and topic prefetch both default to 10 and are set on the factory's own
            // prefetch policy object.
            prefetchPolicy.setQueuePrefetch(Integer.getInteger(MQ_BES_QUEUE_PREFETCH, 10));
            prefetchPolicy.setTopicPrefetch(Integer.getInteger(MQ_BES_TOPIC_PREFETCH, 10));

            RedeliveryPolicy redeliveryPolicy = besmqConnectionFactory.getRedeliveryPolicy();
            redeliveryPolicy.setMaximumRedeliveries(Integer.getInteger(MQ_BES_REDELIVER_MAX_TIMES, 6));
            // 毫秒
            redeliveryPolicy.setInitialRedeliveryDelay(Integer.getInteger(MQ_BES_REDELIVER_INITIAL_DELAY, 2000));
            // With exponential back-off switched on, this multiplier scales the delay between
            // successive redeliveries; the default of 1 leaves the delay unchanged.
            redeliveryPolicy.setBackOffMultiplier(Integer.getInteger(MQ_BES_REDELIVER_ACK_OFF_MULTIPLIER, 1));
            redeliveryPolicy.setUseExponentialBackOff(true);
            connectionFactory = besmqConnectionFactory;
        } catch (Exception e) {
            // Any failure while configuring the factory is logged and rethrown with the
            // besmqConfiguration code.
            logger.error("bes server getConnectionFactory error", e);
            throw new KDException(BosErrorCode.besmqConfiguration,"bes server getConnectionFactory error", e);
        }
        return connectionFactory;
    }

}
