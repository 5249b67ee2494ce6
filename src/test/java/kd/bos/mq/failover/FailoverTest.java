package kd.bos.mq.failover;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.sun.management.UnixOperatingSystemMXBean;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dlock.DLock;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mq.failover.rabbit.RabbitFailoverMessageCount;
import kd.bos.mq.failover.rabbit.RabbitFailoverMoveTask;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.test.MQTestSupport;
import kd.bos.mq.test.RabbitAdmin;
import kd.bos.mq.test.RabbitVhost;
import kd.bos.mq.test.RecordingConsumer;
import kd.bos.mq.test.TestKit;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * J14 with RabbitMQ (vhost "/") as the primary of every region. Region fo fails over to a vhost of
 * this run's own, which holds an empty queue fa and three messages of queue fb; region fp fails
 * over to the pigeon store, which holds three messages of queue pb. Both were left so by an outage.
 * The tests run by name: storedMessages... before the move task runs, tasksRegistered... after its
 * worker, which ends after a second without tasks, has ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailoverTest {

    @ClassRule
    public static final RabbitVhost FAILOVER = new RabbitVhost("kdmq-failover");

    private static String tag;

    @BeforeClass
    public static void start() throws Exception {
        tag = MQTestSupport.tag();
        System.setProperty("mq.failover.enable", "true");
        // The default failover server is the pigeon store; region fo is given its own RabbitMQ
        // vhost below.
        System.setProperty("mq.failover.server", "type=pigeon\nvhost=failover");
        System.setProperty("mq.failover.server.fo", FAILOVER.serverText());
        System.setProperty("env.accounts", "default:default");
        System.setProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_failover.xml");
        // The worker ends after 1 s without tasks, so the later test can register tasks after it
        // has ended.
        System.setProperty("mq.failover.movethread.timeout", "1");

        Channel ch = RabbitmqFactory.getConnection("mq.failover.server.fo").createChannel();
        // RabbitMQ refuses to redeclare a queue with other arguments, so any later declaration of
        // these must use the same x-max-length.
        ch.queueDeclare("fo.fa." + tag, true, false, false, Collections.singletonMap("x-max-length", 1000000));
        ch.queueDeclare("fo.fb." + tag, true, false, false, Collections.singletonMap("x-max-length", 1000000));
        for (int i = 0; i < 3; i++) {
            // deliveryMode 2 makes the stored messages persistent, as an outage would have left
            // them.
            ch.basicPublish("", "fo.fb." + tag, new AMQP.BasicProperties.Builder().deliveryMode(2).build(),
                    stored("stored" + i));
        }
        ch.close();
        // the management API samples every 5 s
        assertTrue(TestKit.await(() -> messages("fo.fa." + tag) == 0 && messages("fo.fb." + tag) == 3, 30));

        // Start only once the failover vhost holds the stored messages, so the module sees them at
        // start.
        MQTestSupport.start(MQTestSupport.RABBIT);

        // A request context is needed on this thread before publishing to pigeon.
        RequestContext.create(true);
        // the pigeon server's tables; the module leaves them to that server while failover is on
        QueueTableHelper.tableInit();
        // The pigeon extension writes straight into the store, bypassing failover routing.
        MessagePublisher stored = ExtensionFactory.getExtensionFacotry(MQFactory.class).getExtension("pigeon")
                .createSimplePublisher("fp", "pb");
        for (int i = 0; i < 3; i++) {
            stored.publish("pstored" + i);
        }
        stored.close();
    }

    private static byte[] stored(String body) {
        Message m = new Message();
        m.setBody(body);
        m.setRequestContext(RequestContextCreator.createForMQ());
        // nanoTime gives each stored message its own id within this run.
        m.setInnerId(System.nanoTime());
        m.setMessageTime();
        return MessageSerde.get().encode(m);
    }

    private static int messages(String queue) {
        JSONObject q = RabbitAdmin.queue(FAILOVER.getName(), queue);
        Integer n = q == null ? null : q.getInteger("messages");
        // -1 while the management API does not list the queue yet.
        return n == null ? -1 : n;
    }

    @Test
    public void storedMessagesMoveBackAndPublishingReturnsToPrimary() throws Exception {
        String fa = "fo.fa." + tag;
        String fb = "fo.fb." + tag;
        String pb = "fp.pb." + tag;
        MessagePublisher pubA = MQFactory.get().createSimplePublisher("fo", "fa");
        pubA.publish("early");
        pubA.close();
        // nothing stored for fa: publishing goes to the primary at once
        assertTrue(FailoverQueueManager.isMoveStatusSuccess(fa));
        // while the store holds pb's messages, publishing goes to the store, behind them
        MessagePublisher pubP = MQFactory.get().createSimplePublisher("fp", "pb");
        // pubP stays open across the move, to check that an existing publisher follows it back.
        pubP.publish("pduring");
        assertFalse(FailoverQueueManager.isMoveStatusSuccess(pb));
        assertFalse(FailoverQueueManager.isMoveStatusSuccess(fb));
        assertNotNull(RecordingConsumer.await("early", 20));

        // the move task starts 30 s after the consumers and moves them to the primary's consumers
        List<Object> fromRabbit = new ArrayList<>();
        List<Object> fromPigeon = new ArrayList<>();
        long end = System.currentTimeMillis() + 90_000;
        // 90 s covers the 30 s start delay of the move task and the move itself.
        while ((fromRabbit.size() < 3 || fromPigeon.size() < 4) && System.currentTimeMillis() < end) {
            RecordingConsumer.Received r = RecordingConsumer.RECEIVED.poll(1, TimeUnit.SECONDS);
            if (r != null) {
                (String.valueOf(r.body).startsWith("stored") ? fromRabbit : fromPigeon).add(r.body);
            }
        }
        assertEquals(3, fromRabbit.size());
        // Order matters: "pduring" was published behind the stored messages and must come after
        // them.
        assertEquals(Arrays.asList("pstored0", "pstored1", "pstored2", "pduring"), fromPigeon);
        assertTrue(TestKit.await(() -> FailoverQueueManager.isMoveStatusSuccess(fb)
                && FailoverQueueManager.isMoveStatusSuccess(pb), 10));
        Channel ch = RabbitmqFactory.getConnection("mq.failover.server.fo").createChannel();
        // The failover queue is empty once everything has been moved.
        assertEquals(0, ch.messageCount(fb));
        ch.close();

        MessagePublisher pubB = MQFactory.get().createSimplePublisher("fo", "fb");
        pubB.publish("later");
        pubB.close();
        assertNotNull(RecordingConsumer.await("later", 20));
        pubP.publish("plater");
        pubP.close();
        assertNotNull(RecordingConsumer.await("plater", 20));
    }

    @Test
    public void tasksRegisteredAfterTheWorkerEndedAreMovedPastMovedAndLockedQueues() throws Exception {
        String fd = "fo.fd." + tag;
        String fe = "fo.fe." + tag;
        // Wait for the first worker's last move, then more than its 1 s idle timeout, so it has
        // ended.
        assertTrue(TestKit.await(() -> FailoverQueueManager.isMoveStatusSuccess("fp.pb." + tag), 60));
        Thread.sleep(3000);
        Channel ch = RabbitmqFactory.getConnection("mq.failover.server.fo").createChannel();
        ch.queueDeclare(fd, true, false, false, null);
        ch.queueDeclare(fe, true, false, false, null);
        ch.close();
        // fa is moved already and another instance holds fd's lock: the new worker goes on to fe
        DLock other = DLock.create("mq_failover_" + fd + "_" + System.getProperty("mq.debug.queue.tag", ""));
        assertTrue(other.tryLock());
        // fa is registered again although it has already been moved; the worker must skip it.
        for (String queue : Arrays.asList("fo.fa." + tag, fd, fe)) {
            FailoverQueueManager.registerQueueName("fo", queue);
            FailoverMoveTaskFactory.registerTask("fo", queue);
        }
        assertTrue(TestKit.await(() -> FailoverQueueManager.isMoveStatusSuccess(fe), 45));
        // fd stays unmoved for as long as the other holder keeps its lock.
        assertFalse(FailoverQueueManager.isMoveStatusSuccess(fd));
        other.unlock();
    }

    @Test
    public void undecodableMessageIsSkippedAndTheBatchGoesOn() throws Exception {
        String fc = "fo.fc." + tag;
        Channel ch = RabbitmqFactory.getConnection("mq.failover.server.fo").createChannel();
        ch.queueDeclare(fc, true, false, false, null);
        // The undecodable message goes first, so the batch has to go on past it.
        ch.basicPublish("", fc, null, "not a message".getBytes(StandardCharsets.UTF_8));
        ch.basicPublish("", fc, null, stored("cstored"));
        RabbitFailoverMoveTask task = new RabbitFailoverMoveTask();
        task.init("fo", fc);
        List<Message> batch = task.getBatchMessageList();
        // afterMove and recycleResource run before the asserts, so that the channel and the task's
        // resources are released.
        task.afterMove();
        task.recycleResource();
        assertEquals(1, batch.size());
        assertEquals("cstored", batch.get(0).getBody());
        // the undecodable one stays in the failover queue
        assertEquals(1, ch.messageCount(fc));
        ch.close();
    }

    @Test
    public void countKeepsNoConnectionOpen() {
        // The cast works only on a Unix-like JVM.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        RabbitFailoverMessageCount counter = new RabbitFailoverMessageCount();
        // One count before measuring, so one-time setup is not counted as a leak.
        assertEquals(0, counter.count("fo", "fo.fa." + tag));
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            counter.count("fo", "fo.fa." + tag);
        }
        // Twenty counts must not leave twenty descriptors open; a small margin allows for other
        // threads.
        assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }
}
