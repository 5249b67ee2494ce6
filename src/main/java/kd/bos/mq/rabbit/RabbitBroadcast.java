/*
 * Publishes and consumes cluster-wide broadcast messages over RabbitMQ fanout exchanges. One
 * exchange serves the whole cluster, and when apps are split each supported app also gets its own
 * exchange. Each instance binds an exclusive, auto-deleted queue named after its instance id to
 * every exchange it listens on, and hands deliveries to RabbitBroadcastConsumer. Producers publish
 * through cached channels that are rebuilt under a lock once they close. When the broadcast region
 * uses RabbitMQ, a timer re-registers any consumer whose channel has closed.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.broadcast.Configure;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.NetAddressUtils;

public class RabbitBroadcast extends Broadcast {
    // 基础广播交换器
    protected static final String EXCHANGE_NAME;
    protected static final String EXCHANGE_REGION = "broadcast";
    protected static final String EXCHANGE_TYPE = "fanout";
    private static final Log logger;
    /**
     * Channel that consumes the cluster-wide queue; the monitor timer checks it, and regist()
     * replaces it.
     */
    private static Channel consumerChannel;
    /**
     * Maps app id to its consuming channel; written by the synchronized regist(appId) and iterated
     * by the monitor timer.
     */
    private static Map<String, Channel> appConsumersChannels;
    /**
     * Maps app id to the producer channel for that app's exchange;
     * getBoradcastProducerChannel(appid) fills it on first use.
     */
    private static Map<String, Channel> appPordecersChannels;
    /**
     * Producer channel for the cluster-wide exchange, held per object of this class.
     */
    private Channel prodecerChannel;

    /**
     * Declares the app's exchange and this instance's queue for it, binds them and starts
     * consuming; calling it again for the same app replaces the stored channel. The queue is
     * non-durable, exclusive and auto-delete, so it lasts only as long as its connection. For
     * example, instance "i1" and app "fi" give queue "broadcast_i1_fi" and consumer tag
     * "kd-broadcast_i1_fi".
     */
    private static synchronized void regist(String appId) throws IOException {
        Channel channel = ChannelFactory.getChannel("broadcast");
        String exchangeName = getAppExchangeName(appId);
        channel.exchangeDeclare(exchangeName, "fanout");
        Map<String, Object> argumentMap = new HashMap<>();
        // x-max-length caps the queue at QueueManager's default length, and the broker drops the
        // oldest messages beyond that.
        argumentMap.put("x-max-length", QueueManager.DEFAULT_QUEUE_MAXlENGTH);
        argumentMap.put("kd-instanceId", Instance.getInstanceId());
        argumentMap.put("kd-ip", NetAddressUtils.getLocalIpAddress());
        String queueName = channel.queueDeclare("broadcast_" + Instance.getInstanceId() + "_" + appId, false, true, true, argumentMap).getQueue();
        channel.queueBind(queueName, exchangeName, "");
        RabbitBroadcastConsumer consumer = new RabbitBroadcastConsumer(channel);
        String consumerTag = "kd-" + queueName;
        // autoAck is false, so RabbitAcker settles each delivery in the consumer. The same
        // argument map, with instance id and local IP, is passed as the consumer arguments.
        channel.basicConsume(queueName, false, consumerTag, false, false, argumentMap, consumer);
        appConsumersChannels.put(appId, channel);

    }

    /**
     * For example, exchange "exchange_fanout_c1" and app "fi" give "exchange_fanout_c1_fi".
     */
    private static final String getAppExchangeName(String appId) {
        return EXCHANGE_NAME + "_" + appId;
    }

    /**
     * Same steps as regist(appId), but for the cluster-wide exchange, using the queue
     * "broadcast_<instanceId>".
     */
    private static synchronized void regist() throws IOException {
        Channel channel = ChannelFactory.getChannel("broadcast");
        channel.exchangeDeclare(EXCHANGE_NAME, "fanout");
        Map<String, Object> argumentMap = new HashMap<>();
        argumentMap.put("x-max-length", QueueManager.DEFAULT_QUEUE_MAXlENGTH);
        argumentMap.put("kd-instanceId", Instance.getInstanceId());
        argumentMap.put("kd-ip", NetAddressUtils.getLocalIpAddress());
        String queueName = channel.queueDeclare("broadcast_" + Instance.getInstanceId(), false, true, true, argumentMap).getQueue();
        channel.queueBind(queueName, EXCHANGE_NAME, "");
        RabbitBroadcastConsumer consumer = new RabbitBroadcastConsumer(channel);
        String consumerTag = "kd-" + queueName;
        channel.basicConsume(queueName, false, consumerTag, false, false, argumentMap, consumer);
        consumerChannel = channel;

    }

    /**
     * Always registers the cluster-wide consumer. Per-app consumers follow only when apps are
     * split, app ids exist and the app is in the supported set. Any failure, even after some
     * consumers have registered, is rethrown as a KDException.
     */
    @Override
    public void registerBroadcastConsumer() {
        try {
            regist();
            if (!Instance.isAppSplit()) {
                return;
            }

            String[] appIds = Instance.getAppIds();
            if (appIds == null) {
                return;
            }

            Set<String> supportedAppids = Configure.getSupportBroadcastAppids();
            int length = appIds.length;

            for(int i = 0; i < length; ++i) {
                String appId = appIds[i];
                if (supportedAppids.contains(appId)) {
                    regist(appId);
                }
            }

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{"can't init mqchannel"});
        }
    }

    @Override
    public void broadcastMessage(byte[] message) {
        if (this.broadcastDisable()) {
            return;
        } else {
            Channel ch = null;

            try {
                ch = this.getBoradcastProducerChannel();
                // Uses an empty routing key and null properties; a fanout exchange ignores the
                // key.
                ch.basicPublish(EXCHANGE_NAME, "", null, message);

            } catch (IOException e) {
                // Aborting the connection makes isChannelNeedReBuild return true on the next call,
                // so the producer channel is recreated.
                try {
                    if (ch != null) {
                        Connection con = ch.getConnection();
                        con.abort();
                    }
                } catch (Exception ee) {
                    logger.error("broadcast Message exception", ee);
                }

                throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{"boradcast message error "});
            }
        }
    }

    private boolean broadcastDisable() {
        // Broadcasting is off when the system property boradcast.disable is "true"; messages are
        // then dropped without an error.
        return Boolean.getBoolean("boradcast.disable");
    }

    private Channel getBoradcastProducerChannel() {
        if (!ChannelFactory.isChannelNeedReBuild(this.prodecerChannel)) {
            return this.prodecerChannel;
        } else {
            // Double-checked, so only one thread rebuilds. The exchange is declared again on the
            // new channel before the channel is cached.
            synchronized(BroadcastService.class) {
                if (ChannelFactory.isChannelNeedReBuild(this.prodecerChannel)) {
                    try {
                        Channel channel = ChannelFactory.getChannel("broadcast");
                        if (channel == null) {
                            throw new KDException(BosErrorCode.mqException, "get mqchannel  is null");
                        }

                        channel.exchangeDeclare(EXCHANGE_NAME, "fanout");
                        this.prodecerChannel = channel;
                    } catch (IOException e) {
                        throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{"can't create channel"});
                    }
                }
            }

            return this.prodecerChannel;
        }
    }

    @Override
    public void broadcastMessage(String appid, byte[] message) {
        if (this.broadcastDisable()) {
            return;
        } else if (!Configure.getSupportBroadcastAppids().contains(appid)) {
            throw new KDException(BosErrorCode.mqException, "app " + appid + " not support broadcast");
        } else {
            Channel ch = null;

            try {
                if (Instance.isAppSplit()) {
                    ch = this.getBoradcastProducerChannel(appid);
                    ch.basicPublish(getAppExchangeName(appid), "", null, message);
                } else {
                    ch = this.getBoradcastProducerChannel();
                    ch.basicPublish(EXCHANGE_NAME, "", null, message);
                }

            } catch (IOException e) {
                // As in broadcastMessage(byte[]): the connection of the channel that failed is aborted.
                try {
                    if (ch != null) {
                        ch.getConnection().abort();
                    }
                } catch (Exception ee) {
                    logger.error("broadcast Message exception", ee);
                }

                throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{appid + " appboradcast message error "});
            }
        }
    }

    private Channel getBoradcastProducerChannel(String appid) {
        Channel prodecerChannel = appPordecersChannels.get(appid);
        if (!ChannelFactory.isChannelNeedReBuild(prodecerChannel)) {
            return prodecerChannel;
        } else {
            synchronized(BroadcastService.class) {
                // Read again under the lock, so a channel another thread just rebuilt is used.
                prodecerChannel = appPordecersChannels.get(appid);
                if (ChannelFactory.isChannelNeedReBuild(prodecerChannel)) {
                    try {
                        Channel channel = ChannelFactory.getChannel("broadcast");
                        if (channel == null) {
                            throw new KDException(BosErrorCode.mqException, appid + " get app mqchannel  is null");
                        }

                        channel.exchangeDeclare(getAppExchangeName(appid), "fanout");
                        prodecerChannel = channel;
                        appPordecersChannels.put(appid, channel);
                    } catch (IOException e) {
                        throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{appid + " can't create channel"});
                    }
                }
            }

            return prodecerChannel;
        }
    }

    static {
        // Cluster name plus an optional debug tag; for example, cluster "c1" with no tag gives
        // "exchange_fanout_c1".
        EXCHANGE_NAME = "exchange_fanout_" + Instance.getClusterName() + System.getProperty("mq.debug.queue.tag", "");
        logger = LogFactory.getLog(RabbitBroadcast.class);
        appConsumersChannels = new HashMap<>();
        appPordecersChannels = new ConcurrentHashMap<>();
        String type = QueueManager.getMQType("broadcast");
        if ("rabbitmq".equals(type)) {
            // A non-daemon timer that starts after 5 minutes and then checks every minute.
            Timer timer = new Timer("MQConsumerChannelMonitor");
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (ChannelFactory.isChannelNeedReBuild(RabbitBroadcast.consumerChannel)) {
                        try {
                            RabbitBroadcast.logger.error("broadcast consumer mqchannel is closed,re registe ");
                            RabbitBroadcast.regist();
                        } catch (Exception e) {
                            RabbitBroadcast.logger.error("registe broadcast consumer error,can't init mqchannel", e);
                        }
                    }

                    // Only app consumers whose channel is closed are re-registered; regist(k)
                    // overwrites the entry for that existing key.
                    if (Instance.isAppSplit()) {
                        RabbitBroadcast.appConsumersChannels.forEach((k, v) -> {
                            if (ChannelFactory.isChannelNeedReBuild(v)) {
                                try {
                                    RabbitBroadcast.regist(k);
                                } catch (Exception e1) {
                                    RabbitBroadcast.logger.error("registe app broadcast consumer error,can't init mqchannel,app is " + k, e1);
                                }
                            }

                        });
                    }

                }
            }, 300000L, 60000L);
        }

    }
}
