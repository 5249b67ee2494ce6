// Stand-in for the platform's Kafka server description, filled by KafkamqFactory.
package kd.bos.kafka;

public class KafkaInfo {

    String host;
    String vhost;
    String securityProtocol;
    String saslMechanism;
    String saslJaasConfig;
    String sslTruststoreLocation;
    String sslTruststorePassword;
    String sslEndpointIdentificationAlgorithm;
    String sslKeystoreType;
    String sslKeystoreLocation;
    String sslKeystorePassword;

    // bootstrap.servers, "h1:9092[,h2:9092...]".
    public String getHost() {
        return host;
    }

    // Prefix of topic and group names.
    public String getVhost() {
        return vhost;
    }

    // Empty or null means a plain connection; else SASL_PLAINTEXT, SASL_SSL or SSL.
    public String getSecurityProtocol() {
        return securityProtocol;
    }

    public String getSaslMechanism() {
        return saslMechanism;
    }

    public String getSaslJaasConfig() {
        return saslJaasConfig;
    }

    public String getSslTruststoreLocation() {
        return sslTruststoreLocation;
    }

    public String getSslTruststorePassword() {
        return sslTruststorePassword;
    }

    public String getSslEndpointIdentificationAlgorithm() {
        return sslEndpointIdentificationAlgorithm;
    }

    public String getSslKeystoreType() {
        return sslKeystoreType;
    }

    public String getSslKeystoreLocation() {
        return sslKeystoreLocation;
    }

    public String getSslKeystorePassword() {
        return sslKeystorePassword;
    }

    @Override
    public String toString() {
        return "KafkaInfo{host='" + host + "', vhost='" + vhost + "', securityProtocol='" + securityProtocol + "'}";
    }
}
