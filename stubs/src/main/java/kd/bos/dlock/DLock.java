// Stand-in for the platform's distributed lock. The lock lives in this JVM (one node): a key is held by at most
// one DLock object at a time, whatever thread uses it. unlock()/close() of a lock this object does not hold does
// nothing.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    // Key -> the DLock holding it; also the monitor that waiting tryLock calls wait on.
    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key) {
        return new DLock(key, null);
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            if (holder == null) {
                HOLDERS.put(key, this);
                return true;
            }
            return holder == this;
        }
    }

    public boolean tryLock(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        synchronized (HOLDERS) {
            while (!tryLock()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    @Override
    public String toString() {
        return "DLock(" + key + (description == null ? "" : ", " + description) + ")";
    }
}
