/*
 * Returns how many messages are waiting for a region's queue on the failover MQ.
 */
package kd.bos.mq.failover;

//获取消息积压数量
public interface FailoverMessageCount {
    int count(String region,String queueRealName);
}
