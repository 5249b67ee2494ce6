package kd.bos.mq.kafka;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.rabbit.ExceptionLogger;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;

/**
 * Reads the delay topics of one group of levels ("low" or "high") and forwards each record to the
 * topic in its targetTopic header once the time in its startDeliverTime header has come, never
 * before. The other headers (retryTimes) travel with it. Runs only on the node elected by
 * KafkaDelayManager; start() blocks for the life of the thread.
 *
 * A record that is not due holds its partition (pause and seek back) until it is due, but at most
 * one level's time from when it was written: every record of a level is due no earlier than that,
 * so the records behind it are not held up. One still not due after that (a wait longer than the
 * level) is written again to the delay topic of the largest level that fits the rest of its wait.
 */
class KafkaDelayConsumer {

    private static final Log LOGGER = LogFactory.getLog(KafkaDelayConsumer.class);
    private static final String TARGET_TOPIC = "targetTopic";
    private static final String START_DELIVER_TIME = "startDeliverTime";
    // Pause before reading a record again whose forward failed.
    private static final long RETRY_MILLIS = 1000L;

    private final String delayLevel;
    private final List<MetaTime> metaTimeList;
    private final String threadName;
    private final CountDownLatch countDownLatch;

    private org.apache.kafka.clients.consumer.KafkaConsumer<String, byte[]> consumer;
    // Held partitions and the time to read them again.
    private final Map<TopicPartition, Long> heldUntil = new HashMap<>();

    KafkaDelayConsumer(String delayLevel, List<MetaTime> metaTimeList, String threadName,
            CountDownLatch countDownLatch) {
        this.delayLevel = delayLevel;
        this.metaTimeList = metaTimeList;
        this.threadName = threadName;
        this.countDownLatch = countDownLatch;
    }

    void start() {
        // A group with no levels has no topics; KafkaDelayManager does not count it in the latch.
        if (metaTimeList == null || metaTimeList.isEmpty()) {
            LOGGER.info("{} has no delay levels, not started", threadName);
            return;
        }
        Map<String, MetaTime> topicMetaTimes = new HashMap<>();
        for (MetaTime metaTime : metaTimeList) {
            topicMetaTimes.put(KafkaDelayManager.getDelayTopicName(metaTime.getName()), metaTime);
        }
        try {
            // The delay topics live on "mq.server", where KafkaDelayManager creates them.
            KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo("mq.server");
            Properties config = KafkaConfig.getConsumerConfig(kafkaInfo);
            // One group per vhost and level group, so the low and high consumers keep separate
            // offsets.
            config.put(ConsumerConfig.GROUP_ID_CONFIG, kafkaInfo.getVhost() + "_kafkaDelayConsumer_" + delayLevel);
            // A new group reads the delay topics from the start, so records written before it
            // joined are not skipped.
            config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
            consumer = new org.apache.kafka.clients.consumer.KafkaConsumer<>(config);
            consumer.subscribe(topicMetaTimes.keySet());
        } catch (Exception e) {
            ExceptionLogger.log(threadName + " can't start, topics=" + topicMetaTimes.keySet(), e);
            return;
        }
        LOGGER.info("{} subscribed {}", threadName, topicMetaTimes.keySet());
        // Counts down once, on the first poll that finds an assignment; earlier polls may return
        // before partitions are assigned.
        boolean ready = false;
        // Runs until the thread is interrupted; nothing in the module stops it.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Resumes before polling, so a partition due now is fetched by this poll.
                resumeDuePartitions();
                // The short timeout keeps a held partition from resuming much more than about 100
                // ms after its time.
                ConsumerRecords<String, byte[]> records = consumer.poll(Duration.ofMillis(100));
                if (!ready && !consumer.assignment().isEmpty()) {
                    ready = true;
                    countDownLatch.countDown();
                    LOGGER.info("{} ready, assignment={}", threadName, consumer.assignment());
                }
                for (TopicPartition partition : records.partitions()) {
                    handlePartition(partition, records.records(partition), topicMetaTimes.get(partition.topic()));
                }
            } catch (Exception e) {
                ExceptionLogger.log(threadName + " poll error", e);
                // sleepQuietly sets the interrupt flag again, so an interrupt during the pause
                // still ends the loop.
                sleepQuietly(RETRY_MILLIS);
            }
        }
        consumer.close();
        LOGGER.info("{} stopped", threadName);
    }

    /**
     * Handles the records of one partition in order, up to the first one that must wait, then
     * commits what was handled.
     */
    private void handlePartition(TopicPartition partition, List<ConsumerRecord<String, byte[]>> records,
            MetaTime metaTime) {
        // -1 means nothing was handled, and then nothing is committed.
        long nextOffset = -1L;
        for (ConsumerRecord<String, byte[]> record : records) {
            // Read for each record, since every forward waits for the broker and time moves on.
            long now = System.currentTimeMillis();
            Header targetTopic = record.headers().lastHeader(TARGET_TOPIC);
            long deliverTime = getDeliverTime(record.headers().lastHeader(START_DELIVER_TIME));
            try {
                // Dropped, but its offset is still committed, so it cannot block the partition.
                if (targetTopic == null || targetTopic.value() == null) {
                    LOGGER.error("kafka delay record has no targetTopic, dropped: topic={}, partition={}, offset={}",
                            record.topic(), record.partition(), record.offset());
                } else if (deliverTime <= now) {
                    forward(record, new String(targetTopic.value(), StandardCharsets.UTF_8));
                } else {
                    // For example, an M5 record (300 s) written at t and due at t+900 s is held
                    // until t+300 s. With 600 s still to wait, it is rewritten to M10. Without a
                    // level or a timestamp, it is held until it is due.
                    long levelEnd = metaTime == null || record.timestamp() <= 0 ? deliverTime
                            : record.timestamp() + metaTime.getMillis();
                    if (levelEnd > now) {
                        // Waits until the due time or the level end, whichever is earlier; the
                        // break leaves the rest of this batch to be fetched again after resume.
                        hold(partition, record.offset(), Math.min(deliverTime, levelEnd));
                        break;
                    }
                    redelay(record, deliverTime - now);
                }
                // Reached only when the record was dropped, forwarded or re-delayed.
                nextOffset = record.offset() + 1;
            } catch (Exception e) {
                ExceptionLogger.log(threadName + " can't dispatch delay record: topic=" + record.topic()
                        + ", partition=" + record.partition() + ", offset=" + record.offset(), e);
                // A failed send holds the partition at this record, and it is tried again after
                // RETRY_MILLIS.
                hold(partition, record.offset(), System.currentTimeMillis() + RETRY_MILLIS);
                break;
            }
        }
        if (nextOffset >= 0) {
            // Commits only up to the first record not handled. A stop between a send and this
            // commit sends those records again.
            consumer.commitSync(Collections.singletonMap(partition, new OffsetAndMetadata(nextOffset)));
        }
    }

    /**
     * Sends the record to its target topic with its headers except the two routing ones, and waits
     * for the broker.
     */
    private void forward(ConsumerRecord<String, byte[]> record, String targetTopic) throws Exception {
        // Built without a key: the forwarded record is keyless.
        ProducerRecord<String, byte[]> forwardRecord = new ProducerRecord<>(targetTopic, record.value());
        for (Header header : record.headers()) {
            if (!TARGET_TOPIC.equals(header.key()) && !START_DELIVER_TIME.equals(header.key())) {
                forwardRecord.headers().add(header.key(), header.value());
            }
        }
        // get() blocks until the broker answers, so the offset is committed only after the copy is
        // written.
        KafkaDelayManager.dispatchMessage(forwardRecord).get();
    }

    /**
     * Writes the record, headers unchanged, to the delay topic of the largest level that fits the
     * rest of its wait (the first level when the rest is shorter).
     */
    private void redelay(ConsumerRecord<String, byte[]> record, long remainMillis) throws Exception {
        // Whole seconds, rounded down and capped at int: 1,500 ms gives 1 s, and so S1.
        int remainSeconds = (int) Math.min(Integer.MAX_VALUE, remainMillis / 1000L);
        MetaTime metaTime = DelayControlManager.selectMaxMetaTime(remainSeconds);
        String delayTopic = KafkaDelayManager.getDelayTopicName(metaTime.getName());
        ProducerRecord<String, byte[]> delayRecord = new ProducerRecord<>(delayTopic, record.value());
        for (Header header : record.headers()) {
            // Keeps targetTopic and startDeliverTime, so the next level still knows where and when
            // to deliver.
            delayRecord.headers().add(header.key(), header.value());
        }
        KafkaDelayManager.dispatchMessage(delayRecord).get();
    }

    private void hold(TopicPartition partition, long offset, long until) {
        // While paused, polls return nothing for this partition.
        consumer.pause(Collections.singleton(partition));
        // Seeking drops what was already fetched after this record; it is read again on resume.
        consumer.seek(partition, offset);
        // A later hold on the same partition replaces its time.
        heldUntil.put(partition, until);
    }

    private void resumeDuePartitions() {
        if (heldUntil.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Set<TopicPartition> assignment = consumer.assignment();
        List<TopicPartition> due = new ArrayList<>();
        for (Iterator<Map.Entry<TopicPartition, Long>> it = heldUntil.entrySet().iterator(); it.hasNext();) {
            Map.Entry<TopicPartition, Long> entry = it.next();
            // A partition lost in a rebalance is no longer paused here; its records are read
            // again from the committed offset by whoever gets it.
            if (!assignment.contains(entry.getKey())) {
                it.remove();
            } else if (entry.getValue() <= now) {
                due.add(entry.getKey());
                it.remove();
            }
        }
        if (!due.isEmpty()) {
            consumer.resume(due);
        }
    }

    /**
     * The due time in epoch millis; a missing or malformed header counts as due now.
     */
    private static long getDeliverTime(Header header) {
        // For example, a 4-byte header counts as due and is forwarded at once.
        if (header == null || header.value() == null || header.value().length != Long.BYTES) {
            return 0L;
        }
        return ClassCastUtil.bytesToLong(header.value());
    }

    private static void sleepQuietly(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
