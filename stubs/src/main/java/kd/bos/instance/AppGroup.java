// Stand-in for the platform's gray (blue-green) upgrade service. There is no upgrade service here:
// the state is whatever these system properties say, and by default there is no gray upgrade.
//   appGroup.grayUpgrade              "true" while a gray upgrade runs; default false
//   appGroup.currentGrayNode          "true" when this node belongs to a gray group; default false
//   appGroup.currentGray.<appId>      this node's gray group for the app; default none (null)
//   appGroup.graying.<appId>          gray groups of the app, comma separated; default none
// Listeners are kept; nothing here ever moves groups, so they are never called.
package kd.bos.instance;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppGroup {

    private static final List<MainGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static void registGroupListener(MainGroupChangeListener listener) {
        listeners.add(listener);
    }

    public static boolean isGrayUpgrade() {
        return Boolean.getBoolean("appGroup.grayUpgrade");
    }

    public static boolean isCurrentGrayNode() {
        return Boolean.getBoolean("appGroup.currentGrayNode");
    }

    public static String getCurrentGrayAppGroup(String appId) {
        return System.getProperty("appGroup.currentGray." + appId);
    }

    public static Set<String> getGrayingAppGroup(String appId) {
        Set<String> groups = new LinkedHashSet<>();
        String value = System.getProperty("appGroup.graying." + appId, "");
        for (String group : value.split(",")) {
            if (!group.trim().isEmpty()) {
                groups.add(group.trim());
            }
        }
        return groups;
    }
}
