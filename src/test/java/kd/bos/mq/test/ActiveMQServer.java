package kd.bos.mq.test;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.broker.region.policy.SharedDeadLetterStrategy;

/**
 * An ActiveMQ broker in this JVM, standing in for the BES and TLQ brokers: non-persistent (data
 * in a temp dir), tcp://127.0.0.1:61616, scheduler support, expired messages moved every second
 * into the dead-letter queue BESMQ.DLQ.QUEUE (the BES delay path waits for that move), and remote
 * JMX for the BES admin on service:jmx:rmi:///jndi/rmi://127.0.0.1:1099/jmxrmi. Broker and JMX
 * listen on loopback only: ActiveMQ's own JMX connector would bind every address, so the registry
 * and the connector server are built here.
 * Ports: -Dtest.activemq.port (61616), -Dtest.activemq.jmxPort (1099).
 */
public class ActiveMQServer {

    /**
     * Read once when the class loads; later changes to the properties have no effect.
     */
    public static final int PORT = Integer.getInteger("test.activemq.port", 61616);
    public static final int JMX_PORT = Integer.getInteger("test.activemq.jmxPort", 1099);
    public static final String URL = "tcp://127.0.0.1:" + PORT;
    public static final String DLQ = "BESMQ.DLQ.QUEUE";

    private BrokerService broker;
    private Registry registry;
    private JMXConnectorServer jmx;
    private File dataDir;

    /** The mq.server text of a JMS type (besmq, tlq) on this broker, virtual host v1, with the given further key=value lines. */
    public static String mqServer(String type, String... settings) {
        StringBuilder s = new StringBuilder("type=" + type + "\nbrokerUrl=" + URL + "\nvhost=v1");
        for (String setting : settings) {
            s.append('\n').append(setting);
        }
        return s.toString();
    }

    public static ActiveMQServer start() throws Exception {
        ActiveMQServer server = new ActiveMQServer();
        try {
            server.start0();
        } catch (Exception e) {
            // A partial start is undone here; stop() skips anything not yet created.
            server.stop();
            throw e;
        }
        return server;
    }

    private void start0() throws Exception {
        // RMI stubs carry this host; without it they may name an address the loopback socket never listens on
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        // Removed in stop(), also after a failed start.
        dataDir = Files.createTempDirectory("activemq").toFile();
        broker = new BrokerService();
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setDataDirectoryFile(dataDir);
        broker.setSchedulerSupport(true);
        broker.setUseJmx(true);
        // No ActiveMQ connector; the registry and connector server below take JMX_PORT instead.
        broker.getManagementContext().setCreateConnector(false);
        // Caps of 64 MB memory and 256 MB each for temp and store, keeping the in-JVM broker
        // small.
        broker.getSystemUsage().getMemoryUsage().setLimit(64L * 1024 * 1024);
        broker.getSystemUsage().getTempUsage().setLimit(256L * 1024 * 1024);
        broker.getSystemUsage().getStoreUsage().setLimit(256L * 1024 * 1024);

        PolicyEntry policy = new PolicyEntry();
        // Checks every 1000 ms for expired messages, so the BES delay path sees the DLQ move
        // within about a second.
        policy.setExpireMessagesPeriod(1000);
        // Shared: expired messages from every queue go to the one queue DLQ.
        SharedDeadLetterStrategy dlq = new SharedDeadLetterStrategy();
        dlq.setDeadLetterQueue(new org.apache.activemq.command.ActiveMQQueue(DLQ));
        policy.setDeadLetterStrategy(dlq);
        PolicyMap policyMap = new PolicyMap();
        policyMap.setDefaultEntry(policy);
        broker.setDestinationPolicy(policyMap);

        broker.addConnector(URL);
        broker.start();
        // JMX is built only once the broker is up; a failure after this leaves stop() to shut the
        // broker down.
        broker.waitUntilStarted();

        RMIServerSocketFactory loopback = new LoopbackServerSocketFactory();
        // The null client factory keeps the default client sockets; only the server side is bound
        // to loopback.
        registry = LocateRegistry.createRegistry(JMX_PORT, null, loopback);
        Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        // With no port in the first part, the connector's RMI object listens on an anonymous port
        // through the same loopback factory.
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:" + JMX_PORT + "/jmxrmi"),
                env, ManagementFactory.getPlatformMBeanServer());
        jmx.start();
    }

    /** Consumers the broker has on a queue, 0 for a queue it does not have. */
    public int consumerCount(String queue) throws Exception {
        // getDestination may create the queue; hasQueue tests for it without creating it.
        org.apache.activemq.broker.region.Destination d = broker.getDestination(new org.apache.activemq.command.ActiveMQQueue(queue));
        return d == null ? 0 : d.getConsumers().size();
    }

    /** Whether the broker has the queue; unlike consumerCount, asking does not create it. */
    public boolean hasQueue(String queue) throws Exception {
        return broker.getRegionBroker().getDestinationMap().containsKey(new org.apache.activemq.command.ActiveMQQueue(queue));
    }

    public void stop() {
        // Each step has its own try, so one failure does not skip the rest. The order is the
        // reverse of start.
        try {
            if (jmx != null) {
                jmx.stop();
            }
        } catch (Exception e) {
            // going down anyway
        }
        try {
            if (registry != null) {
                // Forced, so the registry port is released even with calls in progress and a later
                // start can bind it.
                UnicastRemoteObject.unexportObject(registry, true);
            }
        } catch (Exception e) {
            // going down anyway
        }
        try {
            if (broker != null) {
                broker.stop();
                // Waits until the broker is down, so its port is free on return.
                broker.waitUntilStopped();
            }
        } catch (Exception e) {
            // going down anyway
        }
        if (dataDir != null) {
            TestKit.deleteTree(dataDir);
        }
    }

    private static class LoopbackServerSocketFactory implements RMIServerSocketFactory {
        @Override
        public ServerSocket createServerSocket(int port) throws java.io.IOException {
            // Backlog 50, and the socket listens on the loopback address only.
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LoopbackServerSocketFactory;
        }

        @Override
        public int hashCode() {
            return LoopbackServerSocketFactory.class.hashCode();
        }
    }
}
