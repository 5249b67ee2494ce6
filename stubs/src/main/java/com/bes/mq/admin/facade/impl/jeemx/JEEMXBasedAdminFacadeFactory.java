// Stand-in for the vendor's JMX admin client (BES MQ); hands on to ActiveMQ: a plain remote JMX
// connection to service:jmx:rmi:///jndi/rmi://host:port/jmxrmi and proxies of ActiveMQ's broker,
// queue, subscription and connection MBeans. One factory serves one broker until clear().
package com.bes.mq.admin.facade.impl.jeemx;

import com.bes.mq.admin.facade.api.BrokerInfo;
import com.bes.mq.admin.facade.api.DestinationsFacade;
import com.bes.mq.admin.facade.api.MonitorFacade;
import com.bes.mq.broker.jmx.ConnectionViewMBean;
import com.bes.mq.broker.jmx.QueueViewMBean;
import com.bes.mq.broker.jmx.SubscriptionViewMBean;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.broker.jmx.BrokerViewMBean;
import org.apache.activemq.util.JMXSupport;

public class JEEMXBasedAdminFacadeFactory implements JMXAdminFacadeFactory, DestinationsFacade, MonitorFacade {

    private final JMXConnector connector;
    private final MBeanServerConnection connection;
    private final ObjectName brokerName;
    private final BrokerViewMBean broker;

    private JEEMXBasedAdminFacadeFactory(JMXConnector connector, ObjectName brokerName) throws IOException {
        this.connector = connector;
        this.connection = connector.getMBeanServerConnection();
        this.brokerName = brokerName;
        this.broker = MBeanServerInvocationHandler.newProxyInstance(connection, brokerName, BrokerViewMBean.class, false);
    }

    public static JMXAdminFacadeFactory newFactory(BrokerInfo brokerInfo) throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + brokerInfo.getHost() + ":"
                + brokerInfo.getPort() + "/jmxrmi");
        Map<String, Object> env = new HashMap<>();
        if (brokerInfo.getUsername() != null && !brokerInfo.getUsername().isEmpty()) {
            env.put(JMXConnector.CREDENTIALS, new String[]{brokerInfo.getUsername(), brokerInfo.getPassword()});
        }
        JMXConnector connector = JMXConnectorFactory.connect(url, env);
        try {
            Set<ObjectName> brokers = connector.getMBeanServerConnection()
                    .queryNames(new ObjectName("org.apache.activemq:type=Broker,brokerName=*"), null);
            if (brokers.isEmpty()) {
                throw new IllegalStateException("no broker MBean at " + url);
            }
            return new JEEMXBasedAdminFacadeFactory(connector, brokers.iterator().next());
        } catch (Exception e) {
            connector.close();
            throw e;
        }
    }

    @Override
    public DestinationsFacade getDestinationsFacade() {
        return this;
    }

    @Override
    public MonitorFacade getMonitorFacade() {
        return this;
    }

    @Override
    public void clear() {
        try {
            connector.close();
        } catch (IOException e) {
            // the connection is dropped either way
        }
    }

    @Override
    public void deleteQueue(String queueName) throws Exception {
        broker.removeQueue(queueName);
    }

    @Override
    public QueueViewMBean getQueue(String queueName) throws Exception {
        ObjectName name = new ObjectName(brokerName + ",destinationType=Queue,destinationName="
                + JMXSupport.encodeObjectNamePart(queueName));
        if (!connection.isRegistered(name)) {
            throw new IllegalArgumentException("queue not found: " + queueName);
        }
        return MBeanServerInvocationHandler.newProxyInstance(connection, name, QueueViewMBean.class, false);
    }

    @Override
    public Collection<QueueViewMBean> getQueues() throws Exception {
        List<QueueViewMBean> queues = new ArrayList<>();
        for (ObjectName name : broker.getQueues()) {
            queues.add(MBeanServerInvocationHandler.newProxyInstance(connection, name, QueueViewMBean.class, false));
        }
        return queues;
    }

    @Override
    public Collection<ConnectionViewMBean> getConnections() throws Exception {
        ObjectName query = new ObjectName(brokerName + ",connector=clientConnectors,connectorName=*"
                + ",connectionViewType=clientId,connectionName=*");
        List<ConnectionViewMBean> connections = new ArrayList<>();
        for (final ObjectName name : connection.queryNames(query, null)) {
            final MBeanServerInvocationHandler handler = new MBeanServerInvocationHandler(connection, name);
            connections.add((ConnectionViewMBean) Proxy.newProxyInstance(ConnectionViewMBean.class.getClassLoader(),
                    new Class<?>[]{ConnectionViewMBean.class},
                    (proxy, method, args) -> "getConnectionId".equals(method.getName()) && method.getParameterCount() == 0
                            ? connection.getAttribute(name, "ClientId")
                            : handler.invoke(proxy, method, args)));
        }
        return connections;
    }

    @Override
    public Collection<SubscriptionViewMBean> getQueueConsumers(String queueName) throws Exception {
        List<SubscriptionViewMBean> consumers = new ArrayList<>();
        for (ObjectName name : getQueue(queueName).getSubscriptions()) {
            consumers.add(MBeanServerInvocationHandler.newProxyInstance(connection, name, SubscriptionViewMBean.class, false));
        }
        return consumers;
    }
}
