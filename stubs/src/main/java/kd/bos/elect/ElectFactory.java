// Stand-in for the platform's leader election. The election lives in this JVM (one node): each getElector call
// is a new participant; per name, started participants queue in start order, the first is master, and when the
// master stops the next one becomes master. Listeners are called on the thread that causes the change.
package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ElectFactory {

    private static final Log log = LogFactory.getLog(ElectFactory.class);

    private static final Map<String, List<LocalElector>> ELECTIONS = new ConcurrentHashMap<>();

    private ElectFactory() {
    }

    public static Elector getElector(String name) {
        return new LocalElector(name, ELECTIONS.computeIfAbsent(name, n -> new ArrayList<>()));
    }

    private static final class LocalElector implements Elector {

        private final String name;
        // The participants of this name in start order; also the lock of this election.
        private final List<LocalElector> queue;
        private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
        private boolean started;
        private volatile boolean master;

        LocalElector(String name, List<LocalElector> queue) {
            this.name = name;
            this.queue = queue;
        }

        @Override
        public void registerListener(ElectorListener listener) {
            listeners.add(listener);
        }

        @Override
        public void start() {
            synchronized (queue) {
                if (started) {
                    return;
                }
                started = true;
                queue.add(this);
                if (queue.get(0) == this) {
                    becomeMaster();
                }
            }
        }

        @Override
        public void stop() {
            synchronized (queue) {
                if (!started) {
                    return;
                }
                started = false;
                queue.remove(this);
                if (master) {
                    master = false;
                    log.info("elector {} lost master", name);
                    for (ElectorListener listener : listeners) {
                        try {
                            listener.notifyLostMaster();
                        } catch (Exception e) {
                            log.error("elector {} notifyLostMaster failed", name, e);
                        }
                    }
                    if (!queue.isEmpty()) {
                        queue.get(0).becomeMaster();
                    }
                }
            }
        }

        @Override
        public boolean isMaster() {
            return master;
        }

        private void becomeMaster() {
            master = true;
            log.info("elector {} became master", name);
            for (ElectorListener listener : listeners) {
                try {
                    listener.notifyMaster();
                } catch (Exception e) {
                    log.error("elector {} notifyMaster failed", name, e);
                }
            }
        }
    }
}
