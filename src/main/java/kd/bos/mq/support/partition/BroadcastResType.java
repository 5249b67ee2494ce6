package kd.bos.mq.support.partition;

/**
 * Outcome of broadcasting a consumer registration to the other nodes.
 */
public enum BroadcastResType {
    // Every target node confirmed.
    ALL,
    // Some nodes confirmed, or the outcome is unknown.
    ANYONE,
    // No node confirmed.
    NONE
}
