/*
 * Binds one queue registration to a Kafka topic. The constructor stores the settings and
 * increments the shared consumer counter. start resolves the topic, declares the queue and fetches
 * a client from ConsumerFactory. It then makes sure each app id has exactly one poll thread and
 * one commit thread, which every queue of that app shares. $$stop clears the started flag and asks
 * KafkaTopicManager to drop this topic for the app id.
 */
package kd.bos.mq.kafka;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.ConsumerManager;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class KafkaConsumer implements Consumer {

    private static final Log LOGGER = LogFactory.getLog(KafkaConsumer.class);

    private String queue;
    private boolean autoAck;
    private int concurrency;
    private MessageConsumer mc;
    private String region;
    private org.apache.kafka.clients.consumer.KafkaConsumer<String, byte[]> consumer;
    /**
     * Volatile, so isStarted called from another thread sees the latest value.
     */
    private volatile boolean isStartedFlag;
    private Date startAt;

    private String topic;
    private String appId;

    public KafkaConsumer(String region, String queue, boolean autoAck, int concurrency, MessageConsumer mc, int maxQueueLength) {
        this.region = region;
        this.queue = queue;
        this.concurrency = concurrency;
        this.mc = mc;
        this.autoAck = autoAck;
        // Counts every constructed instance, whether or not start is ever called.
        ConsumerManager.getConsumerounter().inc();
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    @Override
    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public String getQueueName() {
        return queue;
    }

    @Override
    public boolean isAutoAck() {
        return autoAck;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return mc;
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }

    @Override
    public void start() {
        try {
            // The flag and time are set before any step that can fail, so if start throws,
            // isStarted still returns true.
            this.isStartedFlag = true;
            this.startAt = new Date();

            QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(this.region, this.queue);

            String serverKey= ProducerFactory.getRegionServerKey(this.region);
            KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
            // The topic name depends on the vhost of the region's server, the region and the
            // queue. It is kept so $$stop can remove it.
            this.topic = KafkaTopicManager.getTopic(kafkaInfo.getVhost(), this.region, this.queue);

            // The queue is declared with the max length taken from its QueueDef.
            QueueManager.declareIfNeed(null, this.region,queue, queueDef.getMaxQueueLength());

            this.consumer = ConsumerFactory.getConsumer(this.region, this.queue);

            String defAppId = queueDef.getAppid();
            // Queues without an app id all map to "default" and therefore share one thread pair.
            if (StringUtils.isEmpty(defAppId)){
                this.appId = "default";
            }else {
                this.appId = defAppId;
            }

            // Only the first start for an app id creates threads. Later starts with the same app
            // id reuse them, and those threads keep the client from that first start.
            Thread pollThread = ConsumerFactory.getAppIdPollThread(appId);
            if (pollThread == null) {
                // The same lock is given to both threads. A Kafka client must not be used from
                // several threads at once.
                ReentrantLock reentrantLock = new ReentrantLock();
                String pollThreadName = "kafkaConsumer-poll-" + this.region + "-" + this.appId;
                pollThread = new PollThread(pollThreadName, this.region, this.appId, this.consumer, reentrantLock);
                ConsumerFactory.putAppIdPollThread(appId, pollThread);
                pollThread.start();
                LOGGER.info(pollThreadName + " start...");

                String commitThreadName = "kafkaConsumer-commit-" + this.region + "-" + this.appId;
                Thread commitThread = new CommitThread(commitThreadName, this.appId, this.consumer, reentrantLock, (PollThread)pollThread);

                ConsumerFactory.putAppIdSubmitThread(appId, commitThread);
                commitThread.start();
                LOGGER.info(commitThreadName + " start...");
            }
        }catch (Exception e){
            // Any failure is logged, then rethrown as KDException with the mqException code.
            ExceptionLogger.log("Can't init consumer for queue " + this.queue, e);
            throw new KDException(e, BosErrorCode.mqException, new Object[]{"Can't init consumer for queue " + this.queue});
        }
    }

    @Override
    public void $$stop() {

        try {
            isStartedFlag = false;
            // The Exception is created only to capture the caller's stack for the log, and is
            // never thrown.
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(new Exception());
            LOGGER.info( "print stack for appId={},region={},queue={},topic={} to debug:{}",
                    appId,region,queue,topic,exceptionStackTraceMessage);
            KafkaTopicManager.removeTopic(appId, topic);
        } catch (Exception e) {
            // An Exception while removing the topic is logged and not rethrown.
            ExceptionLogger.log("error when stop mqchannel" + this.queue, e);
        }
    }

    @Override
    public boolean isStarted() {
        return this.isStartedFlag;
    }
}
