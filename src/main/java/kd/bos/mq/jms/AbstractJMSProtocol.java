/*
 * Creates JMS sessions for every protocol subclass, keeping connection factories, connection pools
 * and round-robin counters in static maps keyed by server key, so all subclasses and instances
 * share them. createSession gets or builds the factory for the key and takes a connection from
 * roundRobinAndCreateConnection. It may attach a reconnect listener, then starts the connection
 * and opens a session on it. Factories come from a JNDI lookup or from the concrete protocol's
 * createConnectionFactory.
 */
package kd.bos.mq.jms;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.InitialContext;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.jms.reconnect.JMSReconnectCallbackImpl;

public abstract class AbstractJMSProtocol implements JMSProtocol {

    private static final Log logger = LogFactory.getLog(AbstractJMSProtocol.class);
    protected static final String MQ_JMS_CONNECTION_MAX = "mq.jms.connection.max";
    protected static final int DEFAULT_CONNECTION_COUNT = 2;



    /**
     * Static across all server keys, so the reconnect listener goes only to the first connection
     * handed out while manual reconnect is enabled, whichever key that is.
     */
    public static final AtomicBoolean listened = new AtomicBoolean(false);
    private static ConcurrentHashMap<String,ConnectionFactory> connectionFactories = new ConcurrentHashMap<>();
    /**
     * Each set grows up to the configured maximum; this class only adds to it.
     */
    private static ConcurrentHashMap<String,HashSet<Connection>> connectionPools = new ConcurrentHashMap<>();
    /**
     * Per-key counter that advances only once the pool is full, and drives the round-robin pick.
     */
    private static ConcurrentHashMap<String,AtomicLong> connectionCount = new ConcurrentHashMap<>();
    /**
     * One lock for all keys, guarding the create-and-add step.
     */
    private static final Object mutex=new Object();

    /**
     * 创建Session对象
     */
    @Override
    public Session createSession(JMSInfo jmsInfo, String serverKey, boolean autoAck){
        // autoAck true opens an AUTO_ACKNOWLEDGE session and false a CLIENT_ACKNOWLEDGE one, never
        // transacted; JMS ignores start on an already started connection, so reused pooled
        // connections pass through unchanged.
        Session session = null;
        try {
            // 创建 ConnectionFactory
            ConnectionFactory connectionFactory = connectionFactories.computeIfAbsent(serverKey,rsk-> {
                // Built once per server key; later calls with another JMSInfo for the same key
                // reuse the first factory, and if building throws nothing is stored, so the next
                // call tries again.
                return assembleConnectionFactory(jmsInfo);
            });
            // 获取连接
            Connection connection = createConnection(connectionFactory,serverKey);
            // 异常监听
            if("true".equals(jmsInfo.getEnableManualReconnect())){
                if(listened.compareAndSet(false, true)){
                    connection.setExceptionListener(JMSReconnectCallbackImpl.getReconnectInstance(serverKey));
                }
            }
            // 启动连接
            connection.start();
            // 创建Session
            session = connection.createSession(false, autoAck ? Session.AUTO_ACKNOWLEDGE : Session.CLIENT_ACKNOWLEDGE);
        }
        catch (NoSuchElementException nsee){
            // Both catch paths rethrow as a jmsmqException KDException.
            logger.error("jms mq getSession error,serverKey={},maybe session instance exceed limit",serverKey);
            throw new KDException(BosErrorCode.jmsmqException, "jms mq getSession error",nsee);
        }
        catch (Exception e){
            logger.error("jms mq getSession error,serverkey={}",e,serverKey);
            throw new KDException(BosErrorCode.jmsmqException, "jms mq getSession error",e);
        }
        return session;
    }

    /**
     * 创建连接
     */
    @Override
    public Connection createConnection(ConnectionFactory connectionFactory,String serverKey) throws JMSException {
        return roundRobinAndCreateConnection(serverKey,connectionFactory);
    }

    /**
     * 构造 ConnectionFactory 工厂
     */
    private ConnectionFactory assembleConnectionFactory(JMSInfo jmsInfo){
        try{
            ConnectionFactory connectionFactory;
            // The JNDI context is built from the JMSInfo environment and closed after the lookup.
            if(jmsInfo.isConnectionFactoryFromJDNI()){
                // jndi
                InitialContext initialContext = new InitialContext(jmsInfo.getJndiEnvironments());
                connectionFactory = (ConnectionFactory) initialContext.lookup(jmsInfo.getConnectionFactoryJNDIName());
                initialContext.close();
            }
            else{
                // 第三方服务厂商实现的工厂
                connectionFactory = createConnectionFactory(jmsInfo);
            }
            return connectionFactory;

        } catch (Exception e) {
            // Failures become a mqServerConfiguration KDException, which createSession wraps once
            // more.
            logger.error("jms server createConnectionFactory error", e);
            throw new KDException(BosErrorCode.mqServerConfiguration, "jms server createConnectionFactory error", e);
        }
    }


    /**
     * While the pool is below max a new connection is created and pooled; after that an existing
     * one is picked in turn.
     */
    private static Connection roundRobinAndCreateConnection(String serverKey,ConnectionFactory connectionFactory) throws JMSException {

        HashSet<Connection> connections = connectionPools.computeIfAbsent(serverKey,k-> {
            return new HashSet<Connection>();
        });

        AtomicLong index = connectionCount.computeIfAbsent(serverKey,k-> {
            return new AtomicLong(0);
        });

        // Read from the system property on every call, default 2.
        int max = Integer.getInteger(MQ_JMS_CONNECTION_MAX, DEFAULT_CONNECTION_COUNT);

        Connection connection=null;

        // Double-checked so that the lock is skipped once the pool is full, and the recheck under
        // mutex keeps two threads from both filling the last slot.
        if(connections.size() < max){
            synchronized (mutex){
                if(connections.size() < max){
                    connection = connectionFactory.createConnection();
                    connections.add(connection);
                }
            }
        }

        if(connection!=null){
            return connection;
        }

        int i=0;
        // Example with max 2: calls one and two create connections, call three has index 0 and
        // returns the first in HashSet iteration order, call four index 1, call five index 0
        // again.
        int currentIndex = (int)(index.getAndIncrement() % connections.size());

        for (Connection conn : connections) {
            if(currentIndex==i){
                return conn;
            }
            i++;
        }

        //这块不应该执行到
        throw new KDException(BosErrorCode.jmsmqException, new Object[]{"jms mq roundRobinConnection return null"});
    }

    /**
     * Returns the live pool set, or null before any connection was requested for the key.
     */
    public static HashSet<Connection> getPooledConnections(String serverKey){
        return connectionPools.get(serverKey);
    }

}
