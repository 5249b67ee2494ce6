/*
 * Holds the connection settings of one JMS region: broker address and credentials, vhost, ports,
 * whether the connection factory comes from JNDI, and several feature switches kept as strings.
 * The JNDI setters keep no value in their own fields. Instead they add entries to jndiEnvironments
 * under the standard javax.naming property keys, and getJndiEnvironments returns that table ready
 * to use as a naming environment.
 */
package kd.bos.mq.jms;

import java.util.Hashtable;

public class JMSInfo {

    /**
     * Used by JMSGrayManager to choose the admin implementation through JMSAdminFactory.
     */
    private String type;

    private String username;

    private String password;

    private String vhost;

    /**
     * Kept apart from port; both ints stay 0 until set.
     */
    private int adminPort;

    private String brokerUrl;

    private String hosts;

    private int port;

    /**
     * A primitive flag, so it reads false until setConnectionFactoryFromJDNI is called.
     */
    private boolean connectionFactoryFromJDNI;

    private String connectionFactoryJNDIName;

    /**
     * The three jndi* fields are never written. The JNDI setters store into jndiEnvironments
     * instead.
     */
    private String jndiInitialContextFactory;

    private String jndiUrlPkgPrefixes;

    private String jndiProviderUrl;

    private String qcuName;

    /**
     * These switches are stored as raw strings rather than booleans, so any parsing happens
     * wherever they are read.
     */
    private String enableManualReconnect;

    private String enableSelector;

    private String enableManualDelay;

    /**
     * Created at construction, so getJndiEnvironments never returns null, even when no JNDI setter
     * has run.
     */
    private Hashtable<String, String> jndiEnvironments = new Hashtable<>();

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(final String vhost) {
        this.vhost = vhost;
    }

    public int getAdminPort() {
        return adminPort;
    }

    public void setAdminPort(final int adminPort) {
        this.adminPort = adminPort;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public void setBrokerUrl(final String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public String getHosts() {
        return hosts;
    }

    public void setHosts(final String hosts) {
        this.hosts = hosts;
    }

    public boolean isConnectionFactoryFromJDNI() {
        return connectionFactoryFromJDNI;
    }

    public void setConnectionFactoryFromJDNI(final boolean connectionFactoryFromJDNI) {
        this.connectionFactoryFromJDNI = connectionFactoryFromJDNI;
    }

    public void setJndiInitialContextFactory(final String initialContextFactory) {
        // A null argument adds nothing and leaves any earlier entry for the key unchanged;
        // Hashtable would reject a null value anyway.
        if (initialContextFactory != null) {
            jndiEnvironments.put("java.naming.factory.initial", initialContextFactory);
        }
    }

    public void setJndiUrlPkgPrefixes(final String urlPkgPrefixes) {
        if (urlPkgPrefixes != null) {
            jndiEnvironments.put("java.naming.factory.url.pkgs", urlPkgPrefixes);
        }
    }

    public void setJndiProviderUrl(final String jndiProviderUrl) {
        if (jndiProviderUrl != null) {
            jndiEnvironments.put("java.naming.provider.url", jndiProviderUrl);
        }
    }

    public Hashtable<String, String> getJndiEnvironments() {
        // Returns the table itself, so changes a caller makes show up in this instance.
        return jndiEnvironments;
    }

    public String getConnectionFactoryJNDIName() {
        return connectionFactoryJNDIName;
    }

    public void setConnectionFactoryJNDIName(final String connectionFactoryJNDIName) {
        this.connectionFactoryJNDIName = connectionFactoryJNDIName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getQcuName() {
        return qcuName;
    }

    public void setQcuName(String qcuName) {
        this.qcuName = qcuName;
    }

    public String getEnableManualReconnect() {
        return enableManualReconnect;
    }

    public void setEnableManualReconnect(String enableManualReconnect) {
        this.enableManualReconnect = enableManualReconnect;
    }

    public String getEnableSelector() {
        return enableSelector;
    }

    public void setEnableSelector(String enableSelector) {
        this.enableSelector = enableSelector;
    }

    public String getEnableManualDelay() {
        return enableManualDelay;
    }

    public void setEnableManualDelay(String enableManualDelay) {
        this.enableManualDelay = enableManualDelay;
    }
}
