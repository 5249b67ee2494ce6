/*
 * String constants for the MQ module's configuration keys: queue config, server, config file
 * lists, consumer concurrency, debug tag, statistics switch and expiry, and deploy app id changes,
 * plus identifiers for the JMS-based providers.
 */
package kd.bos.mq.config;

public class ConfigKeys {

    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String TAG = "tag";

    public static final String MQ_QUEUE_CONFIG_KEY = "mq.queue.config";
    public static final String MQ_SERVER_KEY = "mq.server";
    public static final String MQ_CONFIGFILES_KEY = "mqConfigFiles.config";
    public static final String MQ_PRODUCTLINE_CONFIGFILES_KEY = "productline.mqConfigFiles.config";
    public static final String MQ_CONSUMER_CONCURRENCY_KEY = "mq.consumer.concurrency";

    public static final String CONFIG_DEBUG_QUEUETAG = "mq.debug.queue.tag";

    public static final String MQ_QUEUE_STAT_ENABLE = "mq.consumer.stat.enable";

    public static final String DEPLOY_APPID_CHANGE = "mq.consumer.deployAppIds.config";

    public static final String QUEUE_STAT_EXPIRATION_TIME = "mq.queue.stat.expiration.time";


    /**
     * These entries hold the same values as BES_MQ and TLQ_MQ below.
     */
    public static final String [] JMS_PROVIDERS = new String [] {"besmq", "tlq"};

    public static final String JMS = "jms";

    public static final String BES_MQ = "besmq";

    public static final String TLQ_MQ = "tlq";
}
