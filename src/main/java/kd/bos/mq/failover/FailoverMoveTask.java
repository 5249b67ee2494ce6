/*
 * Steps for moving one queue's messages between MQ types. Implementations are chosen by MQ type
 * and called in order: init, then batch reads, moves and afterMove, then recycleResource.
 */
package kd.bos.mq.failover;

import java.util.List;

import kd.bos.mq.support.Message;

public interface FailoverMoveTask {
    //region和queueRealName初始化
    void init(String region, String queueRealName);

    //获取一批数据
    List<Message> getBatchMessageList();

    //进行一批数据的迁移
    void move(List<Message> moveMessageList);

    //容灾数据源回流后，在外围触发此方法，让子类处理单独的资源，例如消费确认
    void afterMove();

    //所有容灾数据全部迁移完成，回收资源
    void recycleResource();
}
