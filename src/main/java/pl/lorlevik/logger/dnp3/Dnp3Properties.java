package pl.lorlevik.logger.dnp3;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Ustawienia mastera DNP3 ({@code lorlevik.dnp3.*}). Host outstationa nie ma wartości domyślnej;
 * pozostałe to typowe wartości DNP3 (port 20000, master 1, outstation 1024, odczyt co 5 s).
 */
@ConfigurationProperties("lorlevik.dnp3")
public class Dnp3Properties {

    private String host = "";
    private int port = 20000;
    private int masterAddress = 1;
    private int outstationAddress = 1024;
    private long pollIntervalMs = 5000;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public int getMasterAddress() { return masterAddress; }
    public void setMasterAddress(int masterAddress) { this.masterAddress = masterAddress; }
    public int getOutstationAddress() { return outstationAddress; }
    public void setOutstationAddress(int outstationAddress) { this.outstationAddress = outstationAddress; }
    public long getPollIntervalMs() { return pollIntervalMs; }
    public void setPollIntervalMs(long pollIntervalMs) { this.pollIntervalMs = pollIntervalMs; }
}
