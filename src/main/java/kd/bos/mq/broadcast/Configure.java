/*
 * Holds the set of app ids that support broadcast: two built in, plus any listed in the system
 * property broadcast.support.appids, read once when the class loads.
 */
package kd.bos.mq.broadcast;

import java.util.HashSet;
import java.util.Set;

public class Configure {

    private static Set<String> supportBroadCastAppids = new HashSet<>();

    static {
        supportBroadCastAppids.add("iscb");
        supportBroadCastAppids.add("kem");
        String appidstr = System.getProperty("broadcast.support.appids");
        if(appidstr != null) {
            // Commas and semicolons both separate ids, so "a;b,,c" yields a, b, an empty string
            // that the length check skips, and c.
            String [] appids = appidstr.split(",|;");
            for(String appid:appids) {
                if(appid.length()>0)
                    supportBroadCastAppids.add(appid);
            }
        }
    }

    public static Set<String> getSupportBroadcastAppids() {
        return supportBroadCastAppids;
    }
}
