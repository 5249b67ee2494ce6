// Stand-in for the platform's identity of this JVM in the cluster. Everything comes from system
// properties:
//   instanceId              unique id of this JVM; default "<pid>-<8 random hex>", made once per JVM
//   clusterName             the same on every node of a cluster; default "default"
//   appIds                  apps deployed on this node, comma separated; unset = null
//   appSplit                "true" when apps are split over nodes (consumers only for appIds); default false
//   lightWeightDeploy       "true" switches the module to kd.bos.fake.mq.*; default false
//   pausedServiceByMonitor  "true" makes consumers park and deny each message; default false
//   webMserviceInOne        "true" when web and micro-service run in one JVM; default true
// All but instanceId are read on every call, so they may be changed at run time.
package kd.bos.instance;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class Instance {

    private static final String INSTANCE_ID = initInstanceId();

    private static String initInstanceId() {
        String id = System.getProperty("instanceId");
        if (id != null && !id.trim().isEmpty()) {
            return id.trim();
        }
        String jvm = ManagementFactory.getRuntimeMXBean().getName();
        String pid = jvm.contains("@") ? jvm.substring(0, jvm.indexOf('@')) : jvm;
        return pid + "-" + String.format("%08x", ThreadLocalRandom.current().nextInt());
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "default");
    }

    public static String[] getAppIds() {
        String value = System.getProperty("appIds");
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (String id : value.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids.toArray(new String[0]);
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightWeightDeploy");
    }

    public static boolean isPausedServiceByMonitor() {
        return Boolean.getBoolean("pausedServiceByMonitor");
    }

    public static boolean isWebMserviceInOne() {
        return Boolean.parseBoolean(System.getProperty("webMserviceInOne", "true"));
    }
}
