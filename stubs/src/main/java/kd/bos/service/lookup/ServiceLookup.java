// Stand-in for the platform's service lookup: the apps of this node are the appIds setting that
// kd.bos.instance.Instance reads; no appIds gives an empty set.
package kd.bos.service.lookup;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.instance.Instance;

public class ServiceLookup {

    public static Set<String> getSystemAppIds() {
        String[] appIds = Instance.getAppIds();
        return appIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(appIds));
    }
}
