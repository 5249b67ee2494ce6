package kd.bos.mq.fake;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.UsageConfig;
import kd.bos.mq.test.RecordingConsumer;

/** Type fakemq: the in-JVM lightweight MQ, on a node of app bizapp. */
public class FakeMQTest extends FakeMQTestBase {

    @BeforeClass
    public static void startModule() {
        // Must be set before start, so that the app's own queue file is read.
        System.setProperty("appIds", "bizapp");
        start("type=fakemq");
    }

    /** The app's own queue file, /bizapp/mqbizconfig.xml, is read at start: its queue appq is consumed. */
    @Test
    public void appQueueFileIsDeclaredAndConsumed() throws Exception {
        MessagePublisher p = MQFactory.get().createSimplePublisher("test", "appq");
        p.publish("app-hello");
        p.close();
        assertNotNull(RecordingConsumer.await("app-hello", 20));
    }

    /** A malformed product-line file does not leave later files free to replace queues already loaded. */
    @Test
    public void brokenProductLineFileLeavesReplaceOff() {
        System.setProperty("productline.mqConfigFiles.config", "kd.bos.mq.test.mq_broken.xml");
        try {
            assertNotNull(UsageConfig.get());
            // The property name is checked as it stands.
            assertFalse(Boolean.getBoolean("mq.congig.canreplacestandard.enable"));
        } finally {
            System.clearProperty("productline.mqConfigFiles.config");
            // Both are cleared so that later tests see the defaults.
            System.clearProperty("mq.congig.canreplacestandard.enable");
        }
    }

    /** A malformed file in mqConfigFiles.config is skipped; the files listed after it are still loaded. */
    @Test
    public void brokenListedFileLeavesLaterFilesLoaded() {
        String files = System.getProperty("mqConfigFiles.config");
        // The list is newline-separated, with the broken file placed first.
        System.setProperty("mqConfigFiles.config", "kd.bos.mq.test.mq_broken.xml\n" + files);
        try {
            assertTrue(UsageConfig.get().getRegions().stream().anyMatch(r -> "test".equals(r.getName())
                    && r.getQueues().stream().anyMatch(q -> "q1".equals(q.getName()))));
        } finally {
            // Restored so that the other tests read the usual list.
            System.setProperty("mqConfigFiles.config", files);
        }
    }
}
