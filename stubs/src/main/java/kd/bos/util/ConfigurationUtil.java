// Stand-in for the platform's configuration centre, over JVM System properties. Values are read
// from System properties; setProperty is the change source: it writes the System property and
// then calls, in the caller's thread, every observer registered for that key.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ConfigurationUtil {

    private static final Map<String, List<Consumer<String>>> observers = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static int getInteger(String key, int def) {
        return Integer.getInteger(key, def);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        addObserver(key, v -> listener.onChange(key, v));
    }

    // Calls the consumer now when the key is set, and on every change (with the default once cleared).
    public static void observeBoolean(String key, boolean def, Consumer<Boolean> consumer) {
        Consumer<String> observer = v -> consumer.accept(v == null ? def : Boolean.parseBoolean(v.trim()));
        observeCurrent(key, observer);
    }

    public static void observeInteger(String key, int def, Consumer<Integer> consumer) {
        Consumer<String> observer = v -> consumer.accept(parseInt(v, def));
        observeCurrent(key, observer);
    }

    private static void observeCurrent(String key, Consumer<String> observer) {
        if (System.getProperty(key) != null) {
            observer.accept(System.getProperty(key));
        }
        addObserver(key, observer);
    }

    // Sets (or, with null, clears) the property and notifies the key's observers.
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        List<Consumer<String>> list = observers.get(key);
        if (list != null) {
            for (Consumer<String> observer : list) {
                observer.accept(value);
            }
        }
    }

    private static void addObserver(String key, Consumer<String> observer) {
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    private static int parseInt(String value, int def) {
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
