package kd.bos.mq.delay;

import kd.bos.mq.support.Message;

/**
 * Maps requested delays onto the fixed MetaTime levels. A delay longer than the chosen level is
 * re-delayed by the consumer when the message arrives before its start deliver time.
 */
public class DelayControlManager {

    /**
     * Seconds of each level, index = level - 1.
     */
    public static final int[] supportMetaTime = initSupportMetaTime();

    /**
     * Filled once at class load from the enum order. For example, supportMetaTime[4] is 60 (M1,
     * level 5).
     */
    private static int[] initSupportMetaTime() {
        MetaTime[] all = MetaTime.values();
        int[] seconds = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            seconds[i] = all[i].getSeconds();
        }
        return seconds;
    }

    /**
     * Publishers pass -1 for no delay; only a positive delay sets the start deliver time.
     */
    public static void installDelayInfo(Message message, int seconds) {
        if (seconds > 0) {
            message.setStartDeliverTime(convertTime(seconds));
        }
    }

    /**
     * The largest level not longer than seconds, or the first level when seconds is shorter.
     */
    public static MetaTime selectMaxMetaTime(int seconds) {
        MetaTime[] all = MetaTime.values();
        // Stops above index 0, which is the fallback. For example, 90 s gives M1 (60 s), and 0 or
        // a negative gives S1.
        for (int i = all.length - 1; i > 0; i--) {
            if (all[i].getSeconds() <= seconds) {
                return all[i];
            }
        }
        return all[0];
    }

    /**
     * The absolute deliver time, now plus seconds, in epoch millis.
     */
    public static long convertTime(int seconds) {
        // Widened to long before multiplying: 3,000,000 s is 3,000,000,000 ms, past int range.
        return System.currentTimeMillis() + seconds * 1000L;
    }
}
