/*
 * Lists the ways a queue can be partitioned; APP_ID, the only one, splits queues by app id.
 */
package kd.bos.mq.support.partition;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum  PartitionStrategy {
    APP_ID("partition queue with appId Strategy");
    String desc;
    PartitionStrategy(String desc){
        this.desc=desc;
    }
}
