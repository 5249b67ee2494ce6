// Stand-in for the platform's core constants: the ZooKeeper path of the node/monitor registry.
package kd.bos.util;

public class CoreConstants {

    public static final String MONITORROOTPATH = "/monitor";

    private CoreConstants() {
    }
}
