// Stand-in for the platform's factory of the ZooKeeper event centre: one shared centre per JVM.
package kd.bos.framework.zoowhisper;

public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter CENTER = new ZooEventifyCenter();

    private ZooEventifyCenterFactory() {
    }

    public static ZooEventifyCenter getMessageCenter() {
        return CENTER;
    }
}
