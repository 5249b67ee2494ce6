// Stand-in for the platform's ZooKeeper change callback: told when the children of a watched path change.
package kd.bos.framework.zoowhisper;

public interface NodeChangeListener {

    void onChange(String key, String value);
}
