// Stand-in for the platform's Kafka settings factory. A server key names a System property whose value is
// java.util.Properties text: host (bootstrap servers), vhost, and optionally securityProtocol, saslMechanism,
// saslJaasConfig, sslTruststoreLocation, sslTruststorePassword, sslEndpointIdentificationAlgorithm (default
// "https", Kafka's own), sslKeystoreType, sslKeystoreLocation, sslKeystorePassword; the two passwords are passed
// through Encrypters.decode. The text is parsed on every call, so a changed property takes effect at once.
package kd.bos.kafka;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.encrypt.Encrypters;

public class KafkamqFactory {

    public static KafkaInfo getKafkaInfo(String serverKey) {
        String text = System.getProperty(serverKey);
        if (text == null) {
            throw new IllegalStateException("kafka server not configured: " + serverKey);
        }
        Properties prop = new Properties();
        KafkaInfo info = new KafkaInfo();
        try {
            prop.load(new StringReader(text));
            info.sslTruststorePassword = decode(prop.getProperty("sslTruststorePassword"));
            info.sslKeystorePassword = decode(prop.getProperty("sslKeystorePassword"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        info.host = required(prop, "host", serverKey);
        info.vhost = required(prop, "vhost", serverKey);
        info.securityProtocol = prop.getProperty("securityProtocol");
        info.saslMechanism = prop.getProperty("saslMechanism");
        info.saslJaasConfig = prop.getProperty("saslJaasConfig");
        info.sslTruststoreLocation = prop.getProperty("sslTruststoreLocation");
        info.sslEndpointIdentificationAlgorithm = prop.getProperty("sslEndpointIdentificationAlgorithm", "https");
        info.sslKeystoreType = prop.getProperty("sslKeystoreType");
        info.sslKeystoreLocation = prop.getProperty("sslKeystoreLocation");
        return info;
    }

    private static String decode(String value) throws IOException {
        return value == null || value.isEmpty() ? value : Encrypters.decode(value);
    }

    private static String required(Properties prop, String name, String serverKey) {
        String value = prop.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(name + " can't be empty in " + serverKey);
        }
        return value.trim();
    }
}
