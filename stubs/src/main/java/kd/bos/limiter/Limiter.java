// Stand-in for the platform's rate limiter, in this JVM only: at most N calls per second per scene
// code, N from the system property limiter.qps.<code> (e.g. limiter.qps.MQ). Unset or <= 0 means
// no limit (the default). A call over the limit throws and is not counted.
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Limiter {

    private static final Map<String, Window> windows = new ConcurrentHashMap<>();

    private static final class Window {
        long second;
        int count;
    }

    public static void checkAndRecord(String code) {
        int limit = Integer.getInteger("limiter.qps." + code, 0);
        if (limit <= 0) {
            return;
        }
        Window w = windows.computeIfAbsent(code, k -> new Window());
        long second = System.currentTimeMillis() / 1000;
        synchronized (w) {
            if (w.second != second) {
                w.second = second;
                w.count = 0;
            }
            if (w.count >= limit) {
                throw new IllegalStateException("rate limit exceeded for scene " + code + ": " + limit + " calls per second");
            }
            w.count++;
        }
    }
}
