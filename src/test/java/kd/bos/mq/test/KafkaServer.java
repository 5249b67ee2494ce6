package kd.bos.mq.test;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.common.MetadataVersion;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

/**
 * A single-node Kafka 3.6 broker (KRaft, broker and controller in one) in this JVM on 127.0.0.1,
 * on two free ports, with its log in a temporary directory that stop() deletes.
 */
public class KafkaServer {

    /**
     * The cluster id the format step writes into every new log directory; the broker started on
     * that directory runs under it.
     */
    private static final String CLUSTER_ID = "MkU3OEVBNTcwNTJENDM2Qk";
    // brokers started in one JVM get their own node ids, so their metrics don't clash
    private static final AtomicInteger NODE_IDS = new AtomicInteger();

    private final Path logDir;
    private final int port;
    private final KafkaRaftServer server;

    private KafkaServer(Path logDir, int port, KafkaRaftServer server) {
        this.logDir = logDir;
        this.port = port;
        this.server = server;
    }

    /** Formats a fresh log directory and starts the broker; returns once it serves clients. */
    public static KafkaServer start() throws IOException {
        Path logDir = Files.createTempDirectory("kafka-test");
        // The client port and the controller's own listener port. The controller port is never
        // advertised to clients.
        int port = TestKit.freePort();
        int controllerPort = TestKit.freePort();
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        int nodeId = NODE_IDS.incrementAndGet();
        p.put("node.id", String.valueOf(nodeId));
        // This node is the only voter, so it elects itself controller without waiting on any other
        // node.
        p.put("controller.quorum.voters", nodeId + "@127.0.0.1:" + controllerPort);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        // Metadata answers hand clients only the PLAINTEXT address, never the controller one.
        p.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("inter.broker.listener.name", "PLAINTEXT");
        p.put("listener.security.protocol.map", "CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT");
        p.put("log.dirs", logDir.toString());
        // Every replication factor and min.isr below is 1. One broker cannot meet Kafka's defaults
        // of 3, and the offsets and transaction topics would then never be created.
        p.put("num.partitions", "1");
        p.put("default.replication.factor", "1");
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        // a new group's first join waits this long (Kafka's own default is 3000)
        p.put("group.initial.rebalance.delay.ms", System.getProperty("test.kafka.rebalanceDelayMs", "0"));
        // A producer's send, or a metadata request for an unknown topic, creates that topic with
        // one partition.
        p.put("auto.create.topics.enable", "true");
        KafkaConfig config = new KafkaConfig(p);
        // The format step's console output goes to a stream that drops every byte.
        StorageTool.formatCommand(new PrintStream(new OutputStream() {
                    @Override
                    public void write(int b) {
                    }
                }),
                StorageTool.configToLogDirectories(config), StorageTool.buildMetadataProperties(CLUSTER_ID, config),
                MetadataVersion.latest(), true);
        KafkaRaftServer server = new KafkaRaftServer(config, Time.SYSTEM);
        // returns when the broker has caught up with the metadata log and is unfenced
        server.startup();
        return new KafkaServer(logDir, port, server);
    }

    public String getBootstrap() {
        return "127.0.0.1:" + port;
    }

    /** The mq.server text for this server. */
    public String mqServer(String vhost) {
        return "type=kafka\nhost=" + getBootstrap() + "\nvhost=" + vhost;
    }

    public boolean hasTopic(String topic) throws Exception {
        try (AdminClient admin = admin()) {
            return admin.listTopics().names().get(30, TimeUnit.SECONDS).contains(topic);
        }
    }

    /**
     * Waits until a consumer in this JVM fetches from every partition of the topic: its client
     * reports a records-lag metric for a partition only once its position there is set. False if
     * not within the time.
     */
    public boolean awaitFetching(String topic, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        try (AdminClient admin = admin()) {
            while (System.currentTimeMillis() < end) {
                // -1 stays when the topic does not exist yet. The count below is never negative,
                // so a missing topic never matches.
                int partitions = -1;
                try {
                    partitions = admin.describeTopics(Collections.singleton(topic)).allTopicNames()
                            .get(30, TimeUnit.SECONDS).get(topic).partitions().size();
                } catch (ExecutionException e) {
                    // not created yet
                }
                if (fetchingPartitions(topic) == partitions) {
                    return true;
                }
                Thread.sleep(100);
            }
        }
        return false;
    }

    /** The number of partitions of the topic that a consumer in this JVM has a position on. */
    public static int fetchingPartitions(String topic) throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // This matches the MBeans of every client in this JVM. The set counts each partition once,
        // even when several consumers report it.
        ObjectName pattern = new ObjectName("kafka.consumer:type=consumer-fetch-manager-metrics,topic=" + topic + ",*");
        Set<String> fetching = new HashSet<>();
        for (ObjectName name : mbs.queryNames(pattern, null)) {
            MBeanAttributeInfo[] attributes;
            try {
                attributes = mbs.getMBeanInfo(name).getAttributes();
            } catch (InstanceNotFoundException e) {
                continue; // the partition was just revoked
            }
            for (MBeanAttributeInfo attribute : attributes) {
                if ("records-lag".equals(attribute.getName())) {
                    fetching.add(name.getKeyProperty("partition"));
                }
            }
        }
        return fetching.size();
    }

    /** Every record the topic holds now (none for a topic that does not exist). */
    public List<ConsumerRecord<byte[], byte[]>> records(String topic) {
        Properties p = clientProperties();
        // No group.id is set, so this reader must not commit offsets.
        p.put("enable.auto.commit", "false");
        List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(p, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            // An unlisted topic gives no partitions, so the loop never runs and the result is
            // empty.
            List<TopicPartition> partitions = consumer.listTopics(Duration.ofSeconds(30)).getOrDefault(topic, Collections.emptyList())
                    .stream().map(i -> new TopicPartition(topic, i.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // End offsets are taken once. Records sent after this point are not waited for.
            Map<TopicPartition, Long> ends = consumer.endOffsets(partitions, Duration.ofSeconds(30));
            // After 30 s, whatever has been read so far is returned.
            long deadline = System.currentTimeMillis() + 30_000;
            while (partitions.stream().anyMatch(tp -> consumer.position(tp, Duration.ofSeconds(30)) < ends.get(tp))
                    && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
            }
        }
        return records;
    }

    /** Sends the bytes to the topic as a record of its own, and waits until the broker has it. */
    public void send(String topic, byte[] value) throws Exception {
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(clientProperties(), new ByteArraySerializer(), new ByteArraySerializer())) {
            // The get blocks until the broker acknowledges the record, or for 30 s at most.
            producer.send(new ProducerRecord<>(topic, value)).get(30, TimeUnit.SECONDS);
        }
    }

    private Properties clientProperties() {
        Properties p = new Properties();
        p.put("bootstrap.servers", getBootstrap());
        return p;
    }

    private AdminClient admin() {
        return AdminClient.create(clientProperties());
    }

    public void stop() throws IOException {
        // Wait for the shutdown to finish before deleting the log directory, so no broker file is
        // still open.
        server.shutdown();
        server.awaitShutdown();
        TestKit.deleteTree(logDir.toFile());
    }
}
