// Stand-in for the platform's RocketMQ settings factory. A server key names a System property whose value is
// java.util.Properties text: host (name server, "h:9876[;h2:9876]"), vhost, user and password (ACL keys, both
// optional; password passed through Encrypters.decode), clustername (default "DefaultCluster"). The text is parsed
// on every call, so a changed property takes effect at once.
package kd.bos.rocketmq;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;

public class RocketmqFactory {

    public static RocketInfo getRocketInfo(String serverKey) {
        String text = System.getProperty(serverKey);
        if (text == null) {
            throw new IllegalStateException("rocketmq server not configured: " + serverKey);
        }
        Properties prop = new Properties();
        String password;
        try {
            prop.load(new StringReader(text));
            password = prop.getProperty("password", "");
            password = password.isEmpty() ? "" : Encrypters.decode(password);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new RocketInfo(required(prop, "host", serverKey), required(prop, "vhost", serverKey),
                prop.getProperty("user", "").trim(), password, prop.getProperty("clustername", "DefaultCluster").trim());
    }

    // One RocketMQ client instance per region and JVM: the client id is ip@instanceName, so the JVM's instance id
    // keeps two JVMs on one host apart.
    public static String getInstanceName(String region) {
        return "kd-" + (region == null || region.isEmpty() ? "default" : region) + "-" + Instance.getInstanceId();
    }

    private static String required(Properties prop, String name, String serverKey) {
        String value = prop.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(name + " can't be empty in " + serverKey);
        }
        return value.trim();
    }
}
