/*
 * Resolves a region or server key to a parsed broker configuration, then hands out JMS sessions,
 * queue names and selector settings built from it. A region maps to the system property
 * "mq.server.<region>" when that property is set, and otherwise to the shared "mq.server" key. The
 * property text is read as a Properties block and turned into a JMSInfo once per key, which is
 * then cached in a static concurrent map for the life of the process. Session creation,
 * vhost-prefixed queue naming and selector checks all read that cache. The protocol implementation
 * chosen by the config's type both rewrites the broker URL at parse time and later creates the
 * sessions.
 */
package kd.bos.mq.jms;

import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Session;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class JMSSessionFactory {


    private static final Log logger = LogFactory.getLog(JMSSessionFactory.class);
    public static final String SPLIT = "_";

    /**
     * Keyed by server key, with no removal, so a system property changed after the first lookup
     * for a key has no effect on that key.
     */
    private static ConcurrentHashMap<String, JMSInfo> jmsInfoMap = new ConcurrentHashMap<>();

    public static Session getSession(String region, boolean autoAck) {
        String serverKey  = JMSSessionFactory.getRegionServerKey(region);
        return createSession(serverKey, autoAck);
    }

    public static Session getSessionByServerKey(String serverKey, boolean autoAck) {
        return createSession(serverKey, autoAck);
    }

    private static Session createSession(String serverKey, boolean autoAck) {
        JMSInfo jmsInfo = getJMSInfo(serverKey);
        // The protocol implementation is picked by the configured type each time, and it receives
        // the serverKey alongside the parsed info.
        return JMSProtocolFactory.getJMSProtocolImpl(jmsInfo.getType()).createSession(jmsInfo, serverKey, autoAck);
    }

    public static String getVHostQueueName(String region, String queueRealName) {
        String serverKey = JMSSessionFactory.getRegionServerKey(region);
        JMSInfo jmsInfo = getJMSInfo(serverKey);
        String vHost = jmsInfo.getVhost();
        // The comparison is exact and case-sensitive, so a null or any other value takes the
        // per-queue branch.
        if ("true".equals(jmsInfo.getEnableSelector())) {
            // With selectors on, every queue of a region shares one physical queue and is told
            // apart by selector; for example vhost "v1", region "r", queue "q" gives "v1_r", while
            // selectors off gives "v1_q".
            return vHost + SPLIT + region;
        } else {
            return vHost + SPLIT + queueRealName;
        }
    }

    /**
     * Unlike getVHostQueueName, this ignores enableSelector and always appends the real queue
     * name.
     */
    public static String getVhostQueueNameByServerKey(String serverKey, String queueRealName) {
        JMSInfo jmsInfo = getJMSInfo(serverKey);
        String vHost = jmsInfo.getVhost();
        return vHost + SPLIT + queueRealName;
    }

    /**
     * Returns the property key, not its value: region "east" with mq.server.east set non-empty
     * gives "mq.server.east"; unset or empty falls back to "mq.server".
     */
    public static String getRegionServerKey(String region) {
        String serverKey = "mq.server." + region;
        String server = System.getProperty(serverKey);
        if (StringUtils.isNotEmpty(server)) {
            return serverKey;
        } else {
            return "mq.server";
        }
    }

    public static JMSInfo getJmsInfoByRegion(String region) {
        String serverKey = JMSSessionFactory.getRegionServerKey(region);
        return getJMSInfo(serverKey);
    }

    public static JMSInfo getJMSInfo(String serverKey) {
        // ConcurrentHashMap runs createJMSInfo at most once per key; if parsing throws, nothing is
        // stored and the next call retries.
        return jmsInfoMap.computeIfAbsent(serverKey, JMSSessionFactory::createJMSInfo);
    }

    public static boolean enableSelector(String region) {
        JMSInfo jmsInfo = getJmsInfoByRegion(region);
        return "true".equals(jmsInfo.getEnableSelector());
    }

    public static boolean enableSelectorByServerKey(String serverKey) {
        JMSInfo jmsInfo = getJMSInfo(serverKey);
        return "true".equals(jmsInfo.getEnableSelector());
    }

    /**
     * Pairs with the shared region queue: it matches messages whose tag property equals queueName.
     */
    public static String getSelector(String queueName) {
        return "tag = '" + queueName + "'";
    }

    private static JMSInfo createJMSInfo(String serverKey) {
        String serverInfo = System.getProperty(serverKey);
        // This check sits outside the try below, so a missing property keeps the
        // mqServerConfiguration code instead of being rewrapped.
        if (serverInfo == null) {
            logger.error("jms server not config for " + serverKey);
            throw new KDException(BosErrorCode.mqServerConfiguration,"JMS server not config for " + serverKey);
        }
        Properties prop = new Properties();
        StringReader reader = new StringReader(serverInfo);
        JMSInfo jmsInfo;
        String value = null;
        try {
            // Required keys are type, brokerUrl and vhost; requireNonNull throws with the given
            // message, which the catch turns into a KDException.
            prop.load(reader);
            jmsInfo = new JMSInfo();
            value = Objects.requireNonNull(prop.getProperty("type"),"type can't be empty.");
            jmsInfo.setType(value);
            value = Objects.requireNonNull(prop.getProperty("brokerUrl"),"JMS MQ brokerUrl can't be empty.");
            jmsInfo.setBrokerUrl(value);
            value = prop.getProperty("user", "admin");
            jmsInfo.setUsername(value);
            value = prop.getProperty("password");
            // The password is stored encoded and decoded through Encrypters; an absent or empty
            // password falls back to a built-in default, as the user does.
            value = StringUtils.isNotEmpty(value) ? Encrypters.decode(value) : "admin";
            jmsInfo.setPassword(value);
            value = Objects.requireNonNull(prop.getProperty("vhost"),"JMS MQ vhost can't be empty.");
            jmsInfo.setVhost(value);
            value = prop.getProperty("adminPort", "3100");
            // adminPort defaults to 3100; a non-numeric value throws NumberFormatException, which
            // is caught below.
            jmsInfo.setAdminPort(Integer.parseInt(value));
            value = prop.getProperty("enableManualReconnect");
            jmsInfo.setEnableManualReconnect(value);
            value = prop.getProperty("enableSelector");
            jmsInfo.setEnableSelector(value);
            value = prop.getProperty("enableManualDelay");
            jmsInfo.setEnableManualDelay(value);
            value = prop.getProperty("qcuName");
            jmsInfo.setQcuName(value);

            // Must run after type, brokerUrl and the flags are set, because the protocol may
            // replace the broker URL, derive hosts and port, and fill empty flags; the log line
            // then shows the rewritten URL.
            JMSProtocolFactory.getJMSProtocolImpl(jmsInfo.getType()).setBrokerUrlAndOptimize(jmsInfo, jmsInfo.getBrokerUrl());

            logger.info("serverKey:{},effective brokerUrl:{}", serverKey, jmsInfo.getBrokerUrl());

            value = prop.getProperty("jndiProviderUrl");
            // The JNDI settings are read only when jndiProviderUrl is non-empty, and two further
            // keys then become required.
            if (StringUtils.isNotEmpty(value)) {
                jmsInfo.setJndiProviderUrl(value);
                jmsInfo.setConnectionFactoryFromJDNI(true);
                value = Objects.requireNonNull(prop.getProperty("connectionFactoryJNDIName"),"JMS MQ connectionFactoryJNDIName can't be empty when use jndi.");
                jmsInfo.setConnectionFactoryJNDIName(value);
                value = Objects.requireNonNull(prop.getProperty("jndiInitialContextFactory"),"JMS MQ jndiInitialContextFactory can't be empty when use jndi.");
                jmsInfo.setJndiInitialContextFactory(value);
                value = prop.getProperty("jndiUrlPkgPrefixes");
                jmsInfo.setJndiUrlPkgPrefixes(value);
            }

        } catch (Exception e) {
            // Parse errors, missing required keys and protocol URL errors all end here and are
            // rethrown with the jmsmqConfiguration code.
            logger.error(e.getMessage(), e);
            throw new KDException(e, BosErrorCode.jmsmqConfiguration, e.getMessage());
        }
        return jmsInfo;
    }


}
