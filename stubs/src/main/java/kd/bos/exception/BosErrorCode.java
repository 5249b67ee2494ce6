// Stand-in for the platform's table of error codes: the constants the MQ module throws with.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode mqException = new ErrorCode("mqException", "MQ error");
    public static final ErrorCode rabbitmqException = new ErrorCode("rabbitmqException", "RabbitMQ error");
    public static final ErrorCode rocketmqException = new ErrorCode("rocketmqException", "RocketMQ error");
    public static final ErrorCode kafkaException = new ErrorCode("kafkaException", "Kafka error");
    public static final ErrorCode jmsmqException = new ErrorCode("jmsmqException", "JMS MQ error");
    public static final ErrorCode partitionMqException = new ErrorCode("partitionMqException", "partition MQ error");
    public static final ErrorCode mqServerConfiguration = new ErrorCode("mqServerConfiguration", "MQ server configuration error");
    public static final ErrorCode mqConfiguration = new ErrorCode("mqConfiguration", "MQ configuration error");
    public static final ErrorCode rabbitmqConfiguration = new ErrorCode("rabbitmqConfiguration", "RabbitMQ configuration error");
    public static final ErrorCode rocketmqConfiguration = new ErrorCode("rocketmqConfiguration", "RocketMQ configuration error");
    public static final ErrorCode kafkaConfiguration = new ErrorCode("kafkaConfiguration", "Kafka configuration error");
    public static final ErrorCode jmsmqConfiguration = new ErrorCode("jmsmqConfiguration", "JMS MQ configuration error");
    public static final ErrorCode besmqConfiguration = new ErrorCode("besmqConfiguration", "BES MQ configuration error");
    public static final ErrorCode sQLConnection = new ErrorCode("sQLConnection", "database connection error");
    public static final ErrorCode zkMqMeta = new ErrorCode("zkMqMeta", "ZooKeeper MQ metadata error");
    public static final ErrorCode configNotFound = new ErrorCode("configNotFound", "configuration not found");

    private BosErrorCode() {
    }
}
