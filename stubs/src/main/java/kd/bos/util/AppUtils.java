// Stand-in for the platform's deployment-topology helper. The apps deployed alone (on nodes of
// their own) are listed in the System property "deployAloneApps", separated by ',' or ';'; none
// by default.
package kd.bos.util;

public class AppUtils {

    private AppUtils() {
    }

    // True when any of the given app ids is deployed alone.
    public static boolean isDeployAloneApps(String[] appIds) {
        String config = System.getProperty("deployAloneApps");
        if (appIds == null || config == null || config.trim().isEmpty()) {
            return false;
        }
        for (String alone : config.split("[,;]")) {
            for (String appId : appIds) {
                if (alone.trim().equals(appId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
