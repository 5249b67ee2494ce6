// Stand-in for the platform's RocketMQ server description, as parsed by RocketmqFactory.
package kd.bos.rocketmq;

public class RocketInfo {

    private final String host;
    private final String vhost;
    private final String username;
    private final String password;
    private final String clustername;

    public RocketInfo(String host, String vhost, String username, String password, String clustername) {
        this.host = host;
        this.vhost = vhost;
        this.username = username;
        this.password = password;
        this.clustername = clustername;
    }

    // Name-server address list, "host:port[;host:port...]".
    public String getHost() {
        return host;
    }

    // Prefix of topic and group names.
    public String getVhost() {
        return vhost;
    }

    // ACL access key; empty means no ACL.
    public String getUsername() {
        return username;
    }

    // ACL secret key, already decoded.
    public String getPassword() {
        return password;
    }

    // Broker cluster name.
    public String getClustername() {
        return clustername;
    }

    @Override
    public String toString() {
        return "RocketInfo{host='" + host + "', vhost='" + vhost + "', clustername='" + clustername + "'}";
    }
}
