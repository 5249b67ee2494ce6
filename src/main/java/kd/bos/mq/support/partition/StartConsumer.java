/*
 * Starts the consumer for an app-specific queue on this instance only when the instance should
 * serve that app.
 */
package kd.bos.mq.support.partition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mq.support.QueueManager;

public class StartConsumer {

    public static void start(String region, String queueName, String queueRealName, String appId) {
        List<String> appIds = convertList(Instance.getAppIds());
        // When apps are not split every instance registers; otherwise only an instance whose app
        // list contains appId does.
        if (!Instance.isAppSplit() || Instance.isAppSplit() && appIds.contains(appId)) {
            QueueManager.registryConsumerByAppId(region, queueName, appId);
        }

    }

    private static List<String> convertList(String[] strings) {
        if (strings != null && strings.length > 0) {
            return Arrays.asList(strings);
        } else {
            return new ArrayList<>();
        }
    }
}
