/*
 * Runs one Kafka consumer on its own thread. It subscribes to the app's topic set, then loops
 * polling records and hands each record to a worker pool, which calls the handler of the record's
 * queue. Per-topic semaphores cap how many records run at once. A record that gets no permit is
 * parked in a bounded memory queue, and that queue is drained at the start of the next loop turn.
 * Denied records are re-sent to a delay topic with a retry count header. Each record's next offset
 * is queued for pollOffset callers, and every consumer call goes through the shared ReentrantLock.
 */
package kd.bos.mq.kafka;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.ConsumerManager;
import kd.bos.mq.support.QueueManager;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;

/**
 * 每个PollThread负责一个Consumer
 **/
class PollThread extends Thread {

    private static final Log LOGGER = LogFactory.getLog(PollThread.class);

    //线程共享锁
    private ReentrantLock syncLock;
    private String region;
    private String appId;
    /**
     * Live set from KafkaTopicManager for this app; handleTopicsChanged replaces it with the
     * manager's current set.
     */
    private CopyOnWriteArraySet<String> topicSet;
    /**
     * The poll loop runs while this is positive; it is set at construction and updated only when a
     * non-empty topic set is found, so an empty set at start makes run() subscribe and close
     * without polling.
     */
    private int topicSize;
    //当前订阅的TOPIC
    private Set<String> subscribedTopics;
    private String groupId;

    //TOPIC级别信号量
    private Map<String, Semaphore> TOPIC_SEMAPHORE_MAP = new HashMap<>();
    //当前的消费
    private org.apache.kafka.clients.consumer.KafkaConsumer<String, byte[]> consumer;
    //消息队列
    private ArrayBlockingQueue<ConsumerRecord<String, byte[]>> recordQueue
            = new ArrayBlockingQueue<>(1000);

    /**
     * Holds one single-entry offset map per handled record, up to 10000 maps; pollOffset drains
     * it, and commitOffset falls back to a synchronous commit when it is full.
     */
    private ArrayBlockingQueue<Map<TopicPartition, OffsetAndMetadata>> offsetQueue
            = new ArrayBlockingQueue<>(10000);


    /**
     * Group id and topic set are read once here from the consumer and the topic manager.
     */
    public PollThread(String threadName, String region, String appId,
            org.apache.kafka.clients.consumer.KafkaConsumer<String, byte[]> consumer, ReentrantLock reentrantLock) {
        this.setName(threadName);
        this.region = region;
        this.appId = appId;
        this.consumer = consumer;
        this.groupId = consumer.groupMetadata().groupId();
        this.topicSet = KafkaTopicManager.getTopicSet(appId);
        this.topicSize = topicSet.size();
        this.syncLock = reentrantLock;
    }

    @Override
    public void run() {
        //订阅
        syncSubscribe(topicSet);
        // Returns only when the app's topic set turns empty or null, or was empty at start; the
        // consumer is closed after that.
        pollAndHandleMessage();
        //关闭资源
        consumer.close();
    }

    /**
     * 接收消息入口
     */
    private void pollAndHandleMessage() {
        while (topicSize > 0) {
            // Kept outside the try so the error log can name the topic of the last record touched
            // when a batch fails.
            String topic = "";
            try {
                // Read on every turn, so a changed system property applies to later records; a
                // non-numeric value fails the turn into the outer catch.
                int maxRetryTimes = Integer
                        .parseInt(System.getProperty("mq.kafka.consumer.retry.times", "16"));
                //先处理缓存队列
                while (recordQueue.size() > 0) {
                    try {
                        // Each call hands one parked record to the pool without taking a permit,
                        // so parked records run before anything new is polled.
                        handleMemoryQueueFirst(maxRetryTimes);
                    } catch (InterruptedException e) {
                        ExceptionLogger.log("memoryQueue take InterruptedException", e);
                    }
                }
                //订阅的TOPIC有变化,重新订阅;没有TOPIC时退出
                if (!subscribedTopics.equals(KafkaTopicManager.getTopicSet(appId))) {
                    // A true result means no topics are left, so the loop ends and run() closes
                    // the consumer.
                    if (handleTopicsChanged()) {
                        break;
                    }
                }
                //再从kafka拉取消息
                ConsumerRecords<String, byte[]> consumerRecords = syncPoll();
                // An empty poll goes straight back to draining the memory queue and checking
                // topics.
                if (consumerRecords.isEmpty()) {
                    continue;
                }
                //回发失败的分区，本批其后的消息不再处理，下次从失败的消息重新拉取
                Set<TopicPartition> sendBackFailed = new HashSet<>();
                for (ConsumerRecord<String, byte[]> record : consumerRecords) {
                    topic = record.topic();
                    TopicPartition partition = new TopicPartition(topic, record.partition());
                    if (sendBackFailed.contains(partition)) {
                        continue;
                    }
                    // Used only in the log lines below.
                    String region = KafkaTopicManager.getRegionByTopic(topic);
                    String realQueueName = KafkaTopicManager.getQueueByTopic(topic);
                    // A topic whose queue has no registered consumer is re-sent to the same topic,
                    // removed from the app's topic set, and committed; the next turn then sees the
                    // set changed and resubscribes without it.
                    boolean hasKafkaConsumer = QueueManager.getConsumers().containsKey(realQueueName);
                    if (!hasKafkaConsumer) {
                        LOGGER.info("kafkaConsumer not find in QueueManager,appId={},topic={},region={},queue={}",
                                appId, topic, region, realQueueName);
                        try {
                            //拿不到kafkaConsumer，回发服务
                            ProducerRecord<String, byte[]> newProducerRecord = this.copyRecord(record);
                            // get() blocks until the send completes, so the offset is committed
                            // only after the copy has been accepted.
                            KafkaDispatchProducer.send(newProducerRecord).get();
                            LOGGER.info("send message back success,appId={},topic={},region={},queue={}",
                                    appId, record.topic(), region, realQueueName);
                            KafkaTopicManager.removeTopic(appId, topic);
                            LOGGER.info("KafkaTopicManager.removeTopic,appId={},topic={}", appId, topic);
                            commitOffset(record);
                            continue;
                        } catch (Exception ex) {
                            LOGGER.error("kafkaConsumer not find in QueueManager,hander error,appId={},topic={},region={},queue={}",
                                    appId, topic, region, realQueueName);
                            sendBackFailed.add(partition);
                            // The partition is rewound to this record and skipped for the rest of
                            // the batch, so the next poll fetches this record again.
                            syncSeek(partition, record.offset());
                        }
                        continue;
                    }
                    //判断concurrency，超过了concurrency,丢memory
                    Semaphore semaphore = TOPIC_SEMAPHORE_MAP.get(topic);
                    if (semaphore == null) {
                        // Topics first seen here, such as those subscribed at thread start, get the
                        // concurrency of the queue's consumer, as topics found in handleTopicsChanged do.
                        semaphore = new Semaphore(((KafkaConsumer) QueueManager.getConsumers().get(realQueueName)).getConcurrency());
                        TOPIC_SEMAPHORE_MAP.put(topic, semaphore);
                    }

                    // Records whether a permit was really taken, so the worker releases only what
                    // it holds.
                    boolean flag = false;
                    try {

                        // A record goes to the memory queue only when no permit comes within 10 ms
                        // and the queue accepts it within 1 s. If both fail, it runs on the pool
                        // without a permit, and then releases none.
                        flag = semaphore.tryAcquire(10, TimeUnit.MILLISECONDS);
                        if (!flag) {
                            //丢进了内存队列
                            boolean offerFlag = recordQueue
                                    .offer(record, 1000, TimeUnit.MILLISECONDS);
                            if (offerFlag) {
                                continue;
                            }
                        }
                    } catch (InterruptedException e) {
                        ExceptionLogger.log("semaphore InterruptedException", e);
                        //中断后直接交给线程池执行
                    }
                    final Semaphore finalSemaphore = semaphore;
                    final boolean acquired = flag;
                    // The worker queues the offset in finally whether handling succeeded, was
                    // denied or threw, so later attempts come only from the delay topic.
                    KafkaConsumerWorkerPool.execute(() -> {
                        try {
                            KafkaAcker acker = new KafkaAcker();
                            // Count taken from the record's retryTimes header; 0 when the record
                            // has never been delayed.
                            int retryTimes = getHeaderRetryTimes(record);
                            handleDelivery(record, acker, retryTimes);
                            if (acker.isDenied()) {
                                // With the default of 16, a denied record that arrived with
                                // retryTimes 15 becomes 16, is not below 16, and is not re-sent;
                                // its offset is still committed.
                                retryTimes++;
                                if (retryTimes < maxRetryTimes) {
                                    dispatchToDelayTopic(record, retryTimes);
                                }
                            }
                        } catch (Exception ex) {
                            ExceptionLogger
                                    .log("kafkaWorker handleDelivery topic=" + record.topic() + " error",
                                            ex);
                        } finally {
                            commitOffset(record);
                            if (acquired) {
                                finalSemaphore.release();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                //接收消息异常,记录后继续拉取
                ExceptionLogger.log(
                        Thread.currentThread().getName() + " pollAndHandleMessage topic=" + topic + " error",
                        e);
            }
        }
    }

    /**
     * Builds a producer record with the same topic, value and all headers but no key or partition,
     * so the producer chooses the partition.
     */
    private ProducerRecord<String, byte[]> copyRecord(ConsumerRecord<String, byte[]> oldRecord) {
        ProducerRecord<String, byte[]> producerRecord = new ProducerRecord<>(oldRecord.topic(), oldRecord.value());
        Header[] oldHeaders = oldRecord.headers().toArray();
        if (oldHeaders.length > 0) {
            for (Header tempHeader : oldHeaders) {
                producerRecord.headers().add(tempHeader.key(), tempHeader.value());
            }
        }
        return producerRecord;
    }

    private void dispatchToDelayTopic(ConsumerRecord<String, byte[]> record, int retryTimes) throws ExecutionException, InterruptedException {
        // The delay level is two above the retry count, so retry 1 uses level 3; when MetaTime has
        // no instance for that level, nothing is sent.
        MetaTime metaTime = MetaTime.genInstanceByLevel(retryTimes + 2);
        if (metaTime == null) {
            return;
        }
        String delayTopic = KafkaDelayManager.getDelayTopicName(metaTime.getName());
        ProducerRecord<String, byte[]> dispatchRecord = new ProducerRecord<>(delayTopic, record.value());
        // targetTopic tells the delay side where to deliver the record again; getRecordHeaderMap
        // reads it back.
        dispatchRecord.headers().add("targetTopic", record.topic().getBytes());
        Calendar calendar = Calendar.getInstance();
        // startDeliverTime is the current wall-clock time plus the level's delay in milliseconds.
        calendar.add(Calendar.MILLISECOND, metaTime.getMillis());
        dispatchRecord.headers().add("startDeliverTime",
                ClassCastUtil.longToBytes(calendar.getTime().getTime()));
        // Carries the new count so the next delivery starts from it in getHeaderRetryTimes.
        dispatchRecord.headers().add("retryTimes", ClassCastUtil.int2bytes(retryTimes));
        // Blocks until sent; a failure propagates to the worker's catch, which logs it, and the
        // offset is still committed.
        KafkaDispatchProducer.send(dispatchRecord).get();
    }


    /**
     * kafka消息提交offset
     */
    private void commitOffset(ConsumerRecord<String, byte[]> record) {
        Map<TopicPartition, OffsetAndMetadata> partitionOffSetMap = new HashMap<>();
        // Kafka's committed offset is the next one to read: a record at offset 41 on partition 2
        // queues that partition with offset 42.
        partitionOffSetMap
                .put(new TopicPartition(record.topic(), record.partition()),
                        new OffsetAndMetadata(record.offset() + 1));
        // Non-blocking offer, so a worker thread never waits on a full queue.
        boolean offerFlag = offsetQueue.offer(partitionOffSetMap);
        if (!offerFlag) {
            //offsetQueue满，直接提交
            syncCommit(partitionOffSetMap);
        }
    }

    /**
     * 处理订阅的TOPIC
     */
    private boolean handleTopicsChanged() {
        // Replaces the live set reference; topicSize is updated only when the new set is
        // non-empty.
        topicSet = KafkaTopicManager.getTopicSet(appId);
        if (topicSet == null || topicSet.size() == 0) {
            return true;
        }
        topicSize = topicSet.size();
        for (String tempTopic : topicSet) {
            // Only topics without a semaphore get one, so permits held by running workers on kept
            // topics are not reset.
            if (!TOPIC_SEMAPHORE_MAP.containsKey(tempTopic)) {
                //判断concurrency，超过了concurrency,丢memory
                String queue = KafkaTopicManager.getQueueByTopic(tempTopic);
                // Concurrency comes from the first consumer defined on the queue. If the lookup
                // throws, the caller logs it before the resubscribe, and the next turn sees the
                // same difference and tries again.
                QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(null, queue);
                int concurrency = QueueManager.getConcurrency(queueDef.getConsumers().get(0));
                Semaphore semaphore = new Semaphore(concurrency);
                TOPIC_SEMAPHORE_MAP.put(tempTopic, semaphore);
            }
        }
        syncSubscribe(topicSet);
        return false;
    }

    /**
     * 先消费缓存队列
     */
    private void handleMemoryQueueFirst(int maxRetryTimes) throws InterruptedException {
        // Called only while the queue is non-empty, and only this thread takes from it, so take
        // returns at once.
        ConsumerRecord<String, byte[]> record = recordQueue.take();
        KafkaConsumerWorkerPool.execute(() -> {
            KafkaAcker acker = new KafkaAcker();
            int retryTimes = getHeaderRetryTimes(record);
            try {
                handleDelivery(record, acker, retryTimes);
                if (acker.isDenied()) {
                    retryTimes++;
                    if (retryTimes < maxRetryTimes) {
                        dispatchToDelayTopic(record, retryTimes);
                    }
                }
            } catch (Exception ex) {
                ExceptionLogger.log("kafkaWorker handleMemoryQueueFirst topic=" + record.topic() + " error",
                        ex);
            } finally {
                // Committed in finally like the main path; no semaphore is involved here.
                commitOffset(record);
            }
        });
    }

    //调用消息处理程序
    private void handleDelivery(ConsumerRecord<String, byte[]> record,
                                KafkaAcker acker, int reconsumeTimes) {
        String topic = record.topic();
        // For example, topic t, partition 3, offset 7 gives t_3_7.
        String messageId = topic + "_" + record.partition() + "_" + record.offset();
        String realQueueName = KafkaTopicManager.getQueueByTopic(topic);
        // A missing consumer for the queue throws here, and the calling worker logs the exception.
        KafkaConsumer kafkaConsumer = (KafkaConsumer) QueueManager.getConsumers().get(realQueueName);
        ConsumerManager.innerHandleDelivery(acker, kafkaConsumer.getMessageConsumer(), kafkaConsumer.getRegion(),
                kafkaConsumer.getQueueName(),
                messageId, reconsumeTimes, record.value(), topic);
    }

    private int getHeaderRetryTimes(ConsumerRecord<String, byte[]> record) {
        //是否是第一次接收
        int retryTimes = 0;
        Map<String, Object> recordHeaderMap = this.getRecordHeaderMap(record);
        if (recordHeaderMap.containsKey("retryTimes")) {
            retryTimes = ClassCastUtil.bytes2Int((byte[]) recordHeaderMap.get("retryTimes"));
        }
        return retryTimes;
    }

    /**
     * 获取 ConsumerRecord header 的键值
     */
    private Map<String, Object> getRecordHeaderMap(ConsumerRecord<String, byte[]> record) {
        // Keeps only the three headers set by dispatchToDelayTopic; a repeated key keeps its last
        // value, and targetTopic is decoded with the platform charset.
        Header[] headers = record.headers().toArray();
        Map<String, Object> resultMap = new HashMap<>(headers.length);
        for (Header header : headers) {
            String key = header.key();
            if (key.equals("targetTopic")) {
                resultMap.put("targetTopic", new String(header.value()));
            } else if (key.equals("startDeliverTime")) {
                resultMap.put("startDeliverTime", header.value());
            } else if (key.equals("retryTimes")) {
                resultMap.put("retryTimes", header.value());
            }
        }
        return resultMap;
    }

    /**
     * 拉取消息
     */
    private ConsumerRecords<String, byte[]> syncPoll() {
        try {
            // The lock is held for the whole poll, up to 100 ms, because KafkaConsumer is not
            // thread-safe and workers commit through the same consumer.
            syncLock.lock();
            return consumer.poll(Duration.ofMillis(100));
        } finally {
            syncLock.unlock();
        }
    }

    /**
     * 订阅TOPICS
     */
    private void syncSubscribe(Collection<String> topics) {
        try {
            syncLock.lock();
            // The copy makes later changes to the manager's live set visible as a difference in
            // the loop.
            Set<String> currTopicSet = new HashSet<>(topics);
            consumer.subscribe(currTopicSet);
            subscribedTopics = currTopicSet;
        } finally {
            syncLock.unlock();
        }
    }

    /**
     * 重置拉取位置
     */
    private void syncSeek(TopicPartition partition, long offset) {
        try {
            syncLock.lock();
            consumer.seek(partition, offset);
        } finally {
            syncLock.unlock();
        }
    }

    /**
     * 提交偏移量
     */
    private void syncCommit(Map<TopicPartition, OffsetAndMetadata> offsetMap) {
        try {
            syncLock.lock();
            // Blocks until the broker accepts the commit or throws; an exception goes to the
            // caller.
            consumer.commitSync(offsetMap);
        } finally {
            syncLock.unlock();
        }
    }

    public Set<String> getTopicSet() {
        // Returns the live set itself, not a copy.
        return topicSet;
    }

    /**
     * Waits up to 10 ms for one queued offset map; returns null when none arrives or when
     * interrupted.
     */
    public Map<TopicPartition, OffsetAndMetadata> pollOffset() {
        try {
            return offsetQueue.poll(10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            ExceptionLogger.log("memoryQueue poll InterruptedException", e);
            return null;
        }
    }
}
