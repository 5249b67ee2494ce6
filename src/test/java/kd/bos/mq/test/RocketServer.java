package kd.bos.mq.test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.expr.ExprEditor;
import javassist.expr.NewExpr;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.message.MessageDecoder;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.subscription.SubscriptionGroupConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.GetMessageResult;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * A RocketMQ 4.9.7 name server and one master broker (cluster DefaultCluster) in this JVM, on
 * 127.0.0.1 and free ports, storing under a temp directory that stop() removes. Start it before
 * anything loads a RocketMQ client class: it sets the client's logging and rebalance knobs, and
 * rewrites the two server sockets of 4.9.7 (which bind every interface) to bind 127.0.0.1.
 */
public class RocketServer {

    public static final String CLUSTER = "DefaultCluster";

    private final File dir;
    private final int namesrvPort;
    private NamesrvController namesrv;
    private BrokerController broker;

    private RocketServer(File dir, int namesrvPort) {
        this.dir = dir;
        this.namesrvPort = namesrvPort;
    }

    public static RocketServer start() throws Exception {
        // client logging goes to slf4j (logback-test.xml) instead of ~/logs/rocketmqlogs
        System.setProperty("rocketmq.client.logUseSlf4j", "true");
        // a new consumer takes its queues within a second instead of 20 s
        System.setProperty("rocketmq.client.rebalance.waitInterval", "1000");
        // This must run before NettyRemotingServer or HAService is loaded, because a class already
        // loaded cannot be defined again.
        bindLoopback();
        RocketServer s = new RocketServer(Files.createTempDirectory("rocketmq").toFile(), TestKit.freePort());
        // broadcasting consumers keep their offsets here instead of ~/.rocketmq_offsets
        System.setProperty("rocketmq.client.localOffsetStoreDir", new File(s.dir, "offsets").getPath());
        try {
            s.startNamesrv();
            s.startBroker();
        } catch (Exception | Error e) {
            s.stop();
            throw e;
        }
        return s;
    }

    /** The mq.server text for this server. */
    public String mqServer(String vhost) {
        return "type=rocketmq\nhost=" + getNamesrvAddr() + "\nvhost=" + vhost + "\nclustername=" + CLUSTER;
    }

    public String getNamesrvAddr() {
        return "127.0.0.1:" + namesrvPort;
    }

    private void startNamesrv() throws Exception {
        NamesrvConfig config = new NamesrvConfig();
        // Name server files go under the temp directory instead of the user's home.
        config.setKvConfigPath(new File(dir, "namesrv/kvConfig.json").getPath());
        config.setConfigStorePath(new File(dir, "namesrv/namesrv.properties").getPath());
        NettyServerConfig server = new NettyServerConfig();
        server.setListenPort(namesrvPort);
        namesrv = new NamesrvController(config, server);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("rocketmq name server did not initialize");
        }
        namesrv.start();
    }

    private void startBroker() throws Exception {
        // the broker listens on port, port - 2 (vip channel) and port + 1 (HA)
        int port = brokerPort();
        BrokerConfig config = new BrokerConfig();
        config.setBrokerClusterName(CLUSTER);
        config.setBrokerName("broker-a");
        config.setBrokerId(0);
        config.setBrokerIP1("127.0.0.1");
        config.setNamesrvAddr(getNamesrvAddr());
        // Topics and groups a test uses are created on first use.
        config.setAutoCreateTopicEnable(true);
        config.setAutoCreateSubscriptionGroup(true);
        config.setWaitTimeMillsInSendQueue(1000);
        NettyServerConfig server = new NettyServerConfig();
        server.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(new File(dir, "store").getPath());
        store.setStorePathCommitLog(new File(dir, "store/commitlog").getPath());
        // 64 MiB commit log files keep the temp store small.
        store.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        // 30000 entries × 20 bytes = 600000 bytes per consume queue file.
        store.setMappedFileSizeConsumeQueue(30000 * 20);
        store.setHaListenPort(port + 1);
        broker = new BrokerController(config, server, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("rocketmq broker did not initialize");
        }
        broker.start();
    }

    /** Whether the broker holds the topic or the name server routes it. */
    public boolean hasTopic(String topic) {
        return broker.getTopicConfigManager().selectTopicConfig(topic) != null
                || namesrv.getRouteInfoManager().pickupTopicRouteData(topic) != null;
    }

    /** Makes the subscription group on the broker. */
    public void createGroup(String group) {
        SubscriptionGroupConfig config = new SubscriptionGroupConfig();
        config.setGroupName(group);
        broker.getSubscriptionGroupManager().updateSubscriptionGroupConfig(config);
    }

    /** Whether the broker holds the subscription group. */
    public boolean hasGroup(String group) {
        return broker.getSubscriptionGroupManager().getSubscriptionGroupTable().containsKey(group);
    }

    /** Next offset to read per topic and queue id, for take(). */
    private final Map<String, Long> read = new ConcurrentHashMap<>();

    /**
     * The body of the next message the broker stored in the topic (read from its store, any queue),
     * or null when none came within the time.
     */
    public byte[] take(String topic, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        do {
            TopicConfig config = broker.getTopicConfigManager().selectTopicConfig(topic);
            // With no topic config the loop is skipped, and the method sleeps and retries until
            // the time is up.
            for (int q = 0; config != null && q < config.getReadQueueNums(); q++) {
                String key = topic + "/" + q;
                // Offsets start at 0 per topic and queue, so this instance returns each stored
                // message at most once.
                long offset = read.getOrDefault(key, 0L);
                GetMessageResult r = broker.getMessageStore().getMessage("test-reader", topic, q, offset, 1, null);
                if (r == null) {
                    continue;
                }
                try {
                    for (ByteBuffer b : r.getMessageBufferList()) {
                        // The offset advances before returning, and the finally block still
                        // releases the result's buffers.
                        read.put(key, offset + 1);
                        return MessageDecoder.decode(b).getBody();
                    }
                } finally {
                    r.release();
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void stop() {
        // The null checks matter when start() failed midway.
        if (broker != null) {
            broker.shutdown();
        }
        if (namesrv != null) {
            namesrv.shutdown();
        }
        TestKit.deleteTree(dir);
    }

    private static int brokerPort() throws IOException {
        for (int i = 0; i < 50; i++) {
            // This gives 20000 to 49999, so port - 2 stays at or above 19998.
            int port = 20000 + ThreadLocalRandom.current().nextInt(30000);
            if (free(port - 2) && free(port) && free(port + 1)) {
                return port;
            }
        }
        throw new IOException("no free ports for the rocketmq broker");
    }

    private static boolean free(int port) {
        // The probe socket closes at once. The port is only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The classes can be defined only once per loader, so this guard makes the rewrite happen once
     * per JVM.
     */
    private static boolean rewritten;

    /** Rewrites "new InetSocketAddress(port)" in the two listeners to "new InetSocketAddress("127.0.0.1", port)". */
    private static synchronized void bindLoopback() throws Exception {
        if (rewritten) {
            return;
        }
        ClassLoader loader = RocketServer.class.getClassLoader();
        ClassPool pool = new ClassPool(true);
        // The test class loader's path is added, so the RocketMQ jars are found wherever that
        // loader gets them.
        pool.appendClassPath(new LoaderClassPath(loader));
        for (String name : new String[]{"org.apache.rocketmq.remoting.netty.NettyRemotingServer",
                "org.apache.rocketmq.store.ha.HAService$AcceptSocketService"}) {
            CtClass c = pool.get(name);
            c.instrument(new ExprEditor() {
                @Override
                public void edit(NewExpr e) throws CannotCompileException {
                    // Only the one-int constructor is replaced. $1 is its port argument and $_ the
                    // new object.
                    if ("java.net.InetSocketAddress".equals(e.getClassName()) && e.getSignature().equals("(I)V")) {
                        e.replace("$_ = new java.net.InetSocketAddress(\"127.0.0.1\", $1);");
                    }
                }
            });
            // The class is defined in the test class loader, so later uses of the class get the
            // rewritten version.
            c.toClass(loader, RocketServer.class.getProtectionDomain());
        }
        rewritten = true;
    }
}
