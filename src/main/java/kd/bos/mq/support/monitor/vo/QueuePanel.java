package kd.bos.mq.support.monitor.vo;

import java.util.List;

/**
 * Monitoring panel of one broker: the number of visible queues and the queues left after the
 * name filter.
 */
public class QueuePanel {
    /**
     * Counts every visible queue, before the name filter.
     */
    int totalCount;
    /**
     * Count after the filter; it is not checked against totalCount or against the size of
     * queueInfos.
     */
    int filteredCount;
    List<QueueInfo> queueInfos;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFilteredCount() {
        return filteredCount;
    }

    public void setFilteredCount(int filteredCount) {
        this.filteredCount = filteredCount;
    }

    public List<QueueInfo> getQueueInfos() {
        return queueInfos;
    }

    public void setQueueInfos(List<QueueInfo> queueInfos) {
        this.queueInfos = queueInfos;
    }
}
