/*
 * Sends and receives cluster broadcast messages over JMS topics in the "broadcast" region.
 * registerBroadcastConsumer subscribes to the cluster-wide topic and, in split deployments, to one
 * topic per local app that supports broadcast, passing each received BytesMessage to
 * MessageReceive. broadcastMessage opens a session, sends a BytesMessage tagged with the topic
 * name and closes the session.
 */
package kd.bos.mq.jms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.Configure;
import kd.bos.mq.broadcast.MessageReceive;
import kd.bos.util.StringUtils;

public class JMSBroadcast extends Broadcast{

    private static final String BROADCAST_REGION = "broadcast";
    /**
     * Cluster name plus an optional suffix from a system property; with cluster c1 and no suffix,
     * names become broadcast_c1 and broadcast_c1_<appId>.
     */
    private static final String BROADCAST_QUEUE = Instance.getClusterName() + System.getProperty("mq.debug.queue.tag", "");
    private static final Log logger = LogFactory.getLog(JMSBroadcast.class);
    public static final String COMMON = "common";
    /**
     * Shared by static methods of every sending thread, caching topics by final name.
     */
    private static Map<String,Topic> topics = new ConcurrentHashMap<>();

    @Override
    public void registerBroadcastConsumer() {

        try {
            // The cluster-wide topic comes first; per-app topics follow only for an app-split
            // instance reporting app ids, and only for ids in the supported set.
            registry(null);

            if(!Instance.isAppSplit()){
                return;
            }
            String[] appIds = Instance.getAppIds();
            if(appIds == null){
                return;
            }

            Set<String> supportedAppids = Configure.getSupportBroadcastAppids();

            for (String appId : appIds) {
                if(!supportedAppids.contains(appId)){
                    continue;
                }
                registry(appId);
            }
        }  catch (Exception e) {
            // A failure stops the loop; consumers already attached stay in place.
            throw new KDException(e, BosErrorCode.jmsmqException, new Object[]{"can't init JMSMQ broadcast mode"});
        }
    }

    @Override
    public void broadcastMessage(byte[] message) {
        if(broadcastDisable()){
            return;
        }
        Session session = null;
        try {
            session = JMSSessionFactory.getSession(BROADCAST_REGION, false);
            Topic topic = getTopic(session,null);
            MessageProducer producer = session.createProducer(topic);
            BytesMessage bytesMessage = session.createBytesMessage();
            // The tag holds the unmapped topic name, the same name registry builds its selector
            // from.
            bytesMessage.setStringProperty("tag", broadcastQueueNameWithAppId(null));
            bytesMessage.writeBytes(message);
            producer.send(bytesMessage);
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.jmsmqException, new Object[]{"boradcastMessage can't send" + e.getMessage()});
        } finally {
            try {
                if (session != null) {
                    session.close();
                }
            } catch (JMSException closeException) {
               logger.error(closeException);
            }

        }
    }

    @Override
    public void broadcastMessage(String appid, byte[] message) {
        if(broadcastDisable()){
            return;
        }
        // An app id outside the supported set throws before any session is opened.
        if(!Configure.getSupportBroadcastAppids().contains(appid)){
            throw new KDException(BosErrorCode.jmsmqException, new Object[]{"app "+appid + " not support broadcast"});
        }

        if(broadcastDisable()){
            return;
        }
        Session session = null;
        try {
            session = JMSSessionFactory.getSession(BROADCAST_REGION, false);
            Topic topic = getTopic(session,appid);
            MessageProducer producer = session.createProducer(topic);
            BytesMessage bytesMessage = session.createBytesMessage();
            bytesMessage.setStringProperty("tag", broadcastQueueNameWithAppId(appid));
            bytesMessage.writeBytes(message);
            producer.send(bytesMessage);
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.jmsmqException, new Object[]{"boradcastMessage can't send" + e.getMessage()});
        } finally {
            try {
                if (session != null) {
                    session.close();
                }
            } catch (JMSException closeException) {
                logger.error(closeException);
            }

        }
    }

    /**
     * The session is left open because the consumer and its listener live on it.
     */
    private static void registry(final String appid) throws JMSException {
        Session session = JMSSessionFactory.getSession(BROADCAST_REGION,false);
        Topic topic = getTopic(session,appid);

        MessageConsumer consumer;
        // With selectors on, the consumer only receives messages whose tag matches this topic's
        // unmapped name.
        if (JMSSessionFactory.enableSelector(BROADCAST_REGION)) {
            consumer = session.createConsumer(topic, JMSSessionFactory.getSelector(broadcastQueueNameWithAppId(appid)));
        } else {
            consumer = session.createConsumer(topic);
        }
        // Acknowledgement sits in finally, so a handler error never causes redelivery, and
        // non-bytes messages are acknowledged and dropped.
        consumer.setMessageListener(message -> {
            try {
                if (message instanceof BytesMessage) {
                    byte[] content = JMSMessageUtil.covertBytes((BytesMessage) message);
                    MessageReceive.instance().onMessage(content);
                }
            } catch (Exception e) {
                logger.error("deal broadcast message error", e);
            } finally {
                try {
                    message.acknowledge();
                } catch (JMSException e) {
                    logger.error("deal broadcast message error", e);
                }
            }
        });
    }

    private static Topic getTopic(Session session, String appId) {
        String broadcastQueueName = broadcastQueueNameWithAppId(appId);
        if (JMSSessionFactory.enableSelector(BROADCAST_REGION)) {
            broadcastQueueName = JMSSessionFactory.getVHostQueueName(BROADCAST_REGION, broadcastQueueName);
        }
        // The first caller's session creates the topic and later calls from any session reuse it;
        // a create failure is rethrown and nothing is cached.
        return topics.computeIfAbsent(broadcastQueueName,(key)->{
            try {
                return session.createTopic(key);
            } catch (JMSException e) {
                throw new KDException(BosErrorCode.jmsmqException, "create topic error", e);
            }
        });
    }

    private static String getBroadcastQueueName() {
        return BROADCAST_QUEUE;
    }

    /**
     * A null or empty app id gives the cluster-wide name; otherwise for app fi it is
     * broadcast_c1_fi.
     */
    private static String broadcastQueueNameWithAppId(String appId) {
        String name = "broadcast_" + getBroadcastQueueName();
        return StringUtils.isEmpty(appId) ? name : name+"_" + appId;
    }

    /**
     * 获取广播的appId队列名列表
     */
    public static List<String> getBroadcastQueueAppIdNames() {
        Set<String> supportedAppIds = Configure.getSupportBroadcastAppids();
        List<String> broadcastAppIdNames = new ArrayList<>();
        // Same per-app names as broadcastQueueNameWithAppId without the vhost mapping; a null or
        // empty set gives an empty list.
        if(supportedAppIds != null && supportedAppIds.size() >0) {
            supportedAppIds.forEach(appId -> {
                broadcastAppIdNames.add("broadcast_" + getBroadcastQueueName()+"_"+appId);
            });
        }
        return broadcastAppIdNames;
    }

    /**
     * Only the value true, in any case, disables sending.
     */
    private boolean broadcastDisable(){
        return Boolean.getBoolean("boradcast.disable");
    }
}
