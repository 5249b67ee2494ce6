/*
 * Splits a queue by app id. The partitioned name is the base name plus "." and the app id. Before
 * a publish, prePublish defines that queue from the base queue's definition if it has none yet,
 * saves its metadata and asks QueueManager to broadcast consumer registration.
 */
package kd.bos.mq.support.partition;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.StringUtils;

public class AppIdPartition implements PartitionHandler {

    @Override
    public String getPartitionQueueName(String queueName, String appId) {
        // A null or empty appId leaves the name unchanged; for example, queue "q" with appId "fi"
        // gives "q.fi".
        String queueNameWithAppId = queueName + (StringUtils.isNotEmpty(appId) ? "." + appId : "");
        return queueNameWithAppId;
    }

    @Override
    public void prePublish(String region, String queueName, String appId) {
        String originQueueRealName = QueueManager.getRealQueueName(region, queueName);
        QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, originQueueRealName);
        // The suffix is appended unconditionally here; PartitionMessagePublisher only calls
        // prePublish with a non-empty key, so the result matches getPartitionQueueName.
        String queueNameWithAppId = queueName + "." + appId;
        String queueRealNameNew = QueueManager.getRealQueueName(region, queueNameWithAppId);
        // A derived definition is registered only the first time; later calls reuse the existing
        // one under the same real name.
        if (!QueueManager.queueHasDefine(queueRealNameNew)) {
            QueueDef defNew = QueueManager.redefineQueueDef(def, appId, queueNameWithAppId);
            QueueManager._$defineQueue(queueRealNameNew, defNew);
        }
        //先保存队列元数据，再进行广播
        ZKQueueManager.saveMqQueueMeta(region, queueName, appId, queueRealNameNew);
        // The definition step runs once, but the metadata save and this broadcast run on every
        // call, which means on every keyed publish.
        QueueManager.broadcastConsumerIfNeed(region, def, queueRealNameNew, appId);
    }
}
