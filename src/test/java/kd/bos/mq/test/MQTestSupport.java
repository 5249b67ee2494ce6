package kd.bos.mq.test;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.init.MQService;

/** Starts the module as the platform does, on the backend named by the mq.server text. */
public class MQTestSupport {

    /**
     * The local RabbitMQ on its default virtual host "/".
     */
    public static final String RABBIT = rabbit("/");

    private static MQService shared;

    /** Starts the module once a JVM: test classes run together (a suite) share the first start. */
    public static synchronized MQService startOnce(String mqServer) {
        // Later calls return the first service, whatever mqServer they pass.
        if (shared == null) {
            shared = start(mqServer);
        }
        return shared;
    }

    /** The mq.server text for a virtual host of the local RabbitMQ. */
    public static String rabbit(String vhost) {
        return "type=rabbitmq\nhost=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=" + vhost + "\nwebport=15672";
    }

    /** This JVM's queue tag (mq.debug.queue.tag), set on first use. */
    public static synchronized String tag() {
        // a tag of its own per JVM keeps this run's queues apart from other runs on the same broker
        if (System.getProperty("mq.debug.queue.tag") == null) {
            // A base-36 nanoTime prefixed with "t", so each JVM gets a different tag.
            System.setProperty("mq.debug.queue.tag", "t" + Long.toString(System.nanoTime(), 36));
        }
        return System.getProperty("mq.debug.queue.tag");
    }

    public static MQService start(String mqServer) {
        System.setProperty("mq.server", mqServer);
        tag();
        System.setProperty("mq.check.connection.max", "3");
        // The default queue XML, unless startGrayNode or appSplitNode has set test.mqConfigFiles.
        System.setProperty("mqConfigFiles.config", System.getProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_test.xml"));
        MQService service = new MQService();
        service.start();
        return service;
    }

    /** Starts the module on a gray node: app grayapp in gray group g1, queues from the given XML. */
    public static MQService startGrayNode(String mqServer, String mqConfigFile) {
        // These properties stay set for the rest of the JVM.
        System.setProperty("appGroup.currentGrayNode", "true");
        System.setProperty("appGroup.currentGray.grayapp", "g1");
        System.setProperty("test.mqConfigFiles", mqConfigFile);
        return start(mqServer);
    }

    /**
     * Settings of a node deploying the given apps (comma separated) of an app-split cluster, this JVM
     * the only node: queues from mq_partition_test.xml, the management centre's files in a new
     * directory, which is returned for the caller to delete.
     */
    public static Path appSplitNode(String appIds) throws IOException {
        System.setProperty("appSplit", "true");
        System.setProperty("appIds", appIds);
        Path mcData = Files.createTempDirectory("mc-data");
        System.setProperty(MCApiUtil.DATA_DIR_PROPERTY, mcData.toString());
        System.setProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_partition_test.xml");
        return mcData;
    }

    /** Publishing to a queue of an app eliminated by gray upgrade is refused. */
    public static void assertPublishRefusedAfterElimination(String region, String queue) {
        MessagePublisher p = MQFactory.get().createSimplePublisher(region, queue);
        try {
            p.publish("refused");
            // fail throws an AssertionError, which is an Error, so the catch below does not
            // swallow it.
            fail("publish after elimination");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("discarded due to grayscale completion"));
        } finally {
            // The publisher is closed whether or not the publish was refused.
            p.close();
        }
    }
}
