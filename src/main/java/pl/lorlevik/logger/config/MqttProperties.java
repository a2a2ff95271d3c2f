package pl.lorlevik.logger.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Ustawienia połączenia MQTT ({@code mqtt.*}).
 */
@ConfigurationProperties("mqtt")
public class MqttProperties {

    private boolean enabled;
    private String brokerUri = "";
    private int qos = 1;
    private int keepaliveSeconds = 60;
    private int connectionTimeoutSeconds = 30;
    private long reconnectDelayMs = 5000;
    private long waitForTimeMs = 120000;
    private long waitForTimePollMs = 2000;
    private long certCheckIntervalMs = 3600000;
    private String username;
    private String password;
    private String caCertPath;
    private String clientCertPath;
    private String clientKeyPath;
    private String topicPrefix = "lorlevik";
    private final Outbox outbox = new Outbox();

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getBrokerUri() { return brokerUri; }
    public void setBrokerUri(String brokerUri) { this.brokerUri = brokerUri; }
    public int getQos() { return qos; }
    public void setQos(int qos) { this.qos = qos; }
    public int getKeepaliveSeconds() { return keepaliveSeconds; }
    public void setKeepaliveSeconds(int keepaliveSeconds) { this.keepaliveSeconds = keepaliveSeconds; }
    public int getConnectionTimeoutSeconds() { return connectionTimeoutSeconds; }
    public void setConnectionTimeoutSeconds(int connectionTimeoutSeconds) { this.connectionTimeoutSeconds = connectionTimeoutSeconds; }
    public long getReconnectDelayMs() { return reconnectDelayMs; }
    public void setReconnectDelayMs(long reconnectDelayMs) { this.reconnectDelayMs = reconnectDelayMs; }
    public long getWaitForTimeMs() { return waitForTimeMs; }
    public void setWaitForTimeMs(long waitForTimeMs) { this.waitForTimeMs = waitForTimeMs; }
    public long getWaitForTimePollMs() { return waitForTimePollMs; }
    public void setWaitForTimePollMs(long waitForTimePollMs) { this.waitForTimePollMs = waitForTimePollMs; }
    public long getCertCheckIntervalMs() { return certCheckIntervalMs; }
    public void setCertCheckIntervalMs(long certCheckIntervalMs) { this.certCheckIntervalMs = certCheckIntervalMs; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getCaCertPath() { return caCertPath; }
    public void setCaCertPath(String caCertPath) { this.caCertPath = caCertPath; }
    public String getClientCertPath() { return clientCertPath; }
    public void setClientCertPath(String clientCertPath) { this.clientCertPath = clientCertPath; }
    public String getClientKeyPath() { return clientKeyPath; }
    public void setClientKeyPath(String clientKeyPath) { this.clientKeyPath = clientKeyPath; }
    public String getTopicPrefix() { return topicPrefix; }
    public void setTopicPrefix(String topicPrefix) { this.topicPrefix = topicPrefix; }
    public Outbox getOutbox() { return outbox; }

    /** Limit kolejki wiadomości oczekujących na wysłanie. */
    public static class Outbox {
        private int maxSize = 10000;

        public int getMaxSize() { return maxSize; }
        public void setMaxSize(int maxSize) { this.maxSize = maxSize; }
    }
}
