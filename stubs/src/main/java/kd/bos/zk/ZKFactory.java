// Stand-in for the platform's ZooKeeper access: Curator clients for an address of the form
// "host:port[,host:port...][/root]" (the module passes the System property configUrl). The client connects to the
// hosts without the root; getZkRootPath gives the root as a prefix ending with "/". One started client per address.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    private ZKFactory() {
    }

    public static String getZkRootPath(String configUrl) {
        String root = "";
        if (configUrl != null) {
            int slash = configUrl.indexOf('/');
            if (slash >= 0) {
                root = configUrl.substring(slash).trim();
            }
        }
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        return root + "/";
    }

    public static CuratorFramework getZKClient(String configUrl) {
        if (configUrl == null || configUrl.trim().isEmpty()) {
            throw new IllegalStateException("no ZooKeeper address given (System property configUrl)");
        }
        String hosts = configUrl.trim();
        int slash = hosts.indexOf('/');
        if (slash >= 0) {
            hosts = hosts.substring(0, slash);
        }
        synchronized (CLIENTS) {
            CuratorFramework client = CLIENTS.get(hosts);
            if (client != null) {
                return client;
            }
            client = CuratorFrameworkFactory.newClient(hosts, 60000, 15000, new ExponentialBackoffRetry(1000, 3));
            client.start();
            boolean connected;
            try {
                connected = client.blockUntilConnected(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                connected = false;
            }
            if (!connected) {
                client.close();
                throw new IllegalStateException("cannot connect to ZooKeeper at " + hosts);
            }
            CLIENTS.put(hosts, client);
            return client;
        }
    }
}
