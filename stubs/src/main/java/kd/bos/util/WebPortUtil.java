// Stand-in for the platform's node-role helper: this node is a pure web node when the System
// property "webNode" is "true" (default false).
package kd.bos.util;

public class WebPortUtil {

    private WebPortUtil() {
    }

    public static boolean isWebNode() {
        return Boolean.getBoolean("webNode");
    }
}
