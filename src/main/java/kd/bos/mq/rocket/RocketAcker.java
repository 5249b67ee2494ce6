/*
 * Records the single outcome of handling one message. The first call among ack, deny and discard
 * wins and sets ackStatus to 1, 2 or 3, and later calls are ignored. Only ack fires the registered
 * callback.
 */
package kd.bos.mq.rocket;

import kd.bos.mq.support.AckedCallBack;
import kd.bos.mq.support.MessageCommonAcker;

public class RocketAcker implements MessageCommonAcker {
    private AckedCallBack ackedCallback;
    /**
     * Counts calls to ack, deny and discard. Any value above zero means the outcome is fixed.
     */
    private int visitStatus = 0;
    private int ackStatus = 0;
    private boolean isBizInvoked;

    public int getAckStatus() {
        return ackStatus;
    }

    /**
     * This setter bypasses visitStatus, so it changes the status without making hasDone true.
     */
    public void setAckStatus(int ackStatus) {
        this.ackStatus = ackStatus;
    }

    @Override
    public boolean hasDone() {
        return visitStatus > 0;
    }

    @Override
    public void ack(String messageId) {
        // Post-increment: the first call sees 0 and goes on, and any later call sees 1 or more and
        // returns. So a deny after an ack leaves ackStatus at 1.
        if (visitStatus++ > 0) {
            return;
        }
        setAckStatus(1);
        // The callback must be set before ack; otherwise it is skipped for this message.
        if (ackedCallback != null) {
            ackedCallback.call();
        }
    }

    @Override
    public void deny(String messageId) {
        if (visitStatus++ > 0) {
            return;
        }
        setAckStatus(2);

    }

    @Override
    public void discard(String messageId) {
        if (visitStatus++ > 0) {
            return;
        }
        setAckStatus(3);
    }

    @Override
    public boolean isDenied() {
        return ackStatus == 2;
    }

    @Override
    public void setAckedCallBack(AckedCallBack ackedCallback) {
        this.ackedCallback = ackedCallback;
    }

    @Override
    public boolean isAcked() {
        return ackStatus == 1;
    }

    @Override
    public boolean isDiscarded() {
        return ackStatus == 3;
    }


    public boolean isBizInvoked() {
        return isBizInvoked;
    }

    public void setBizInvoked(boolean bizInvoked) {
        isBizInvoked = bizInvoked;
    }
}
