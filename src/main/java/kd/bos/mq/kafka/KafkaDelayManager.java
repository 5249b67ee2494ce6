/*
 * Sets up delayed delivery on the "mq.server" Kafka server. It derives one topic per supported
 * delay level and creates each with one partition. It splits the levels into a low group (levels
 * 1–9) and a high group (10 and up), then starts one KafkaDelayConsumer thread per group and waits
 * up to 30 s for them. dispatchMessage hands records to the process-wide KafkaDispatchProducer.
 */
package kd.bos.mq.kafka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaDelayManager {

    private static final Log LOGGER = LogFactory.getLog(KafkaDelayManager.class);
    /**
     * Filled by getDelayTopicList and read by initDelayConsumer. With nine or fewer levels there
     * is no "high" entry: the latch then counts 1, and the high consumer receives a null list.
     */
    private static Map<String, List<MetaTime>> LEVEL_DELAYTOPICS_MAP = new HashMap<>(2);
    public static String DELAYTOPIC_LEVEL_LOW = "low";
    public static String DELAYTOPIC_LEVEL_HIGH = "high";
    private static volatile boolean isStart;

    static void start(){

        // isStart becomes true only after a start has finished, so this returns at once only on
        // later calls.
        if(isStart) {
            return;
        }

        // Must run before the latch is built, because the latch count is the size of the map this
        // fills.
        List<String> delayTopicList = getDelayTopicList();

        KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo("mq.server");
        for (String tempTopic: delayTopicList) {
            KafkaMQTopicUtil.createTopic(kafkaInfo, tempTopic, 1);
        }

        CountDownLatch countDownLatch = new CountDownLatch(LEVEL_DELAYTOPICS_MAP.size());
        initDelayConsumer(DELAYTOPIC_LEVEL_LOW, countDownLatch);
        initDelayConsumer(DELAYTOPIC_LEVEL_HIGH, countDownLatch);
        try {
            // The await result is only logged. Start finishes and isStart becomes true even after
            // a timeout or interrupt.
            boolean isAwait = countDownLatch.await(30, TimeUnit.SECONDS);
            if(isAwait) {
                LOGGER.info("kafkaDelayConsumer start success in 30 seconds");
            } else {
                LOGGER.info("kafkaDelayConsumer start finish more than 30 seconds");
            }
        } catch (InterruptedException e) {
            LOGGER.error("countDownLatch InterruptedException");
        }
        isStart = true;
    }

    private static void initDelayConsumer(String delayLevel, CountDownLatch countDownLatch) {
        String delayThreadName = "kafkaDelayConsumer-" + delayLevel;
        List<MetaTime> metaTimeList = LEVEL_DELAYTOPICS_MAP.get(delayLevel);
        KafkaDelayConsumer kafkaDelayConsumer = new KafkaDelayConsumer(delayLevel, metaTimeList, delayThreadName, countDownLatch);
        // Each group's consumer runs its start on a separate thread named after the level.
        new Thread(()->kafkaDelayConsumer.start(), delayThreadName).start();
    }



    /**
     * 委托延迟队列模块发Topic
     * 发送消息
     *
     * @param messageRecord 消息
     */
    public static Future<RecordMetadata> dispatchMessage(ProducerRecord<String, byte[]> messageRecord) {
        // The returned Future completes when the broker acknowledges the record, or with the send
        // error.
        return KafkaDispatchProducer.send(messageRecord);
    }

    private static List<String> getDelayTopicList(){
        int[] supportMetaTimes = DelayControlManager.supportMetaTime;
        List<String> delayTopicList = new ArrayList<>(supportMetaTimes.length);

        for (int i=0; i<supportMetaTimes.length; i++){
            // Levels are 1-based: index i becomes level i+1. For example, with twelve supported
            // times, levels 1–9 go to "low" and 10–12 go to "high".
            MetaTime metaTime = MetaTime.genInstanceByLevel(i+1);
            String name = metaTime.getName();
            String topicName = getDelayTopicName(name);
            delayTopicList.add(topicName);

            String level = DELAYTOPIC_LEVEL_LOW;
            List<MetaTime> levelTopicList;
            if ((i+1) <= 9) {
                levelTopicList = LEVEL_DELAYTOPICS_MAP.get(level);
            }else {
                level = DELAYTOPIC_LEVEL_HIGH;
                levelTopicList = LEVEL_DELAYTOPICS_MAP.get(level);
            }

            if (levelTopicList == null) {
                levelTopicList = new ArrayList<>();
                LEVEL_DELAYTOPICS_MAP.put(level, levelTopicList);
            }

            levelTopicList.add(metaTime);

        }
        return delayTopicList;
    }

    private static String getDelayTopicName(String vhost, String metaTimeName){
        // For example, vhost "vh" and name "m1" give "vh_m1_bos".
        return vhost + "_" + metaTimeName + "_"+"bos";
    }

    public static String getDelayTopicName(String metaTimeName){
        // Always uses the vhost of "mq.server", whatever the region.
        KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo("mq.server");
        return getDelayTopicName(kafkaInfo.getVhost(), metaTimeName);
    }

}
