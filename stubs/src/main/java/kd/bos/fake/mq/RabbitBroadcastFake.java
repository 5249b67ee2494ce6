// Stand-in for the platform's in-JVM lightweight MQ broadcast, made by Broadcast by reflection on a
// lightweight deployment and registered as "fakemq" (META-INF/kd/platform-extensions/
// kd.bos.mq.broadcast.Broadcast). The JVM is the whole cluster, so a broadcast runs here: each
// message goes to the module's MessageReceive on one thread of its own, in order, like a broker
// delivery. A broadcast for an app runs here when apps are not split or this node serves the app.
package kd.bos.fake.mq;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.MessageReceive;

public class RabbitBroadcastFake extends Broadcast {

    private static final Log log = LogFactory.getLog(RabbitBroadcastFake.class);

    private static final ExecutorService receiver = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RabbitBroadcastFake");
        t.setDaemon(true);
        return t;
    });

    // Nothing to register: the receiver is this JVM.
    @Override
    public void registerBroadcastConsumer() {
    }

    @Override
    public void broadcastMessage(byte[] messages) {
        receiver.execute(() -> {
            try {
                MessageReceive.instance().onMessage(messages);
            } catch (Exception e) {
                log.error("fake broadcast failed", e);
            }
        });
    }

    @Override
    public void broadcastMessage(String appId, byte[] messages) {
        String[] appIds = Instance.getAppIds();
        if (!Instance.isAppSplit() || (appIds != null && Arrays.asList(appIds).contains(appId))) {
            broadcastMessage(messages);
        }
    }
}
