package kd.bos.mq.test;

import java.io.IOException;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;

/**
 * A single ZooKeeper server (curator-test) in this JVM on 127.0.0.1, on a free port, with its data
 * in a temporary directory that stop() deletes.
 */
public class ZooKeeperServer {

    private final TestingServer server;

    private ZooKeeperServer(TestingServer server) {
        this.server = server;
    }

    /** Starts the server; returns once it is started. */
    public static ZooKeeperServer start() throws Exception {
        // A null directory and -1 ports let curator pick a temporary directory and free ports;
        // true deletes that directory on close.
        InstanceSpec spec = new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1, null, "127.0.0.1");
        // true starts the server inside the constructor.
        return new ZooKeeperServer(new TestingServer(spec, true));
    }

    /** host:port, the form of the configUrl setting. */
    public String getConnectString() {
        return server.getConnectString();
    }

    public void stop() throws IOException {
        server.close();
    }
}
