/*
 * Holds the connection target as a host name, gateway host, port, username, password and secure
 * flag. Defaults are empty strings, port 443 and secure false, and setters store each value
 * exactly as given.
 */
package app.session;

public class ConnectionSettings {
    private String username = "";
    private int port = 443;
    private String password = "";
    private String hostName = "";
    private String gatewayHost = "";
    private boolean secure = false;

    public ConnectionSettings() {
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setGatewayHost(String gatewayHost) {
        this.gatewayHost = gatewayHost;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * No range check is made, so any int, including 0 or a negative value, is kept.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
