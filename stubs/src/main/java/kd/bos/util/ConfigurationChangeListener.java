// Stand-in for the platform's configuration-change callback.
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
