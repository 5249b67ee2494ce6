// Stand-in for the platform's local-address lookup. The node's address comes from the System
// property "localIp" and defaults to 127.0.0.1 (one node on this machine).
package kd.bos.util;

public class NetAddressUtils {

    private NetAddressUtils() {
    }

    public static String getLocalIpAddress() {
        String ip = System.getProperty("localIp");
        return ip == null || ip.trim().isEmpty() ? "127.0.0.1" : ip.trim();
    }
}
