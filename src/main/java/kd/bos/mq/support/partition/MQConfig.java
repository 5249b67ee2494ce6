package kd.bos.mq.support.partition;

/**
 * Produces a user configuration parameter string through generateConfig.
 */
public interface MQConfig {
    /**
     * 生成用户配置参数
     * @return
     */
    String generateConfig();
}
