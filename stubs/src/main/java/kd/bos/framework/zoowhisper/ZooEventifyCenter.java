// Stand-in for the platform's ZooKeeper event centre: watches the children of a path on the ZooKeeper whose
// address is in the named System property (through ZKFactory/Curator) and calls the listener on every change.
// With that property unset nothing is watched and the listener is never called.
package kd.bos.framework.zoowhisper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

public class ZooEventifyCenter {

    private static final Log log = LogFactory.getLog(ZooEventifyCenter.class);

    ZooEventifyCenter() {
    }

    public void addWatch(String configKey, String path, NodeChangeListener listener) {
        String address = System.getProperty(configKey);
        if (address == null || address.trim().isEmpty()) {
            log.info("addWatch: System property {} is not set, {} is not watched", configKey, path);
            return;
        }
        try {
            String fullPath = ZKFactory.getZkRootPath(address) + (path.startsWith("/") ? path.substring(1) : path);
            if (fullPath.length() > 1 && fullPath.endsWith("/")) {
                fullPath = fullPath.substring(0, fullPath.length() - 1);
            }
            new PathWatch(ZKFactory.getZKClient(address), fullPath, listener).arm();
        } catch (Exception e) {
            log.error("addWatch on {} failed", path, e);
        }
    }

    private static class PathWatch implements Watcher {

        private final CuratorFramework client;
        private final String path;
        private final NodeChangeListener listener;

        PathWatch(CuratorFramework client, String path, NodeChangeListener listener) {
            this.client = client;
            this.path = path;
            this.listener = listener;
        }

        // ZooKeeper watches fire once: each event re-arms them. A missing path is watched until it appears.
        void arm() throws Exception {
            if (client.checkExists().usingWatcher(this).forPath(path) != null) {
                client.getChildren().usingWatcher(this).forPath(path);
            }
        }

        @Override
        public void process(WatchedEvent event) {
            if (event.getType() == Event.EventType.None) {
                return;
            }
            try {
                arm();
            } catch (Exception e) {
                log.error("re-watching {} failed", path, e);
            }
            try {
                listener.onChange(path, event.getType().name());
            } catch (Exception e) {
                log.error("node change listener on {} failed", path, e);
            }
        }
    }
}
