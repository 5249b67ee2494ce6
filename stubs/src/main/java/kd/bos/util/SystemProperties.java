// Stand-in for the platform's settings lookup: a System property, else the environment variable
// of the same name, else null.
package kd.bos.util;

public class SystemProperties {

    private SystemProperties() {
    }

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
