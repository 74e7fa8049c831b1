/*
 * Declares the proxy settings a caller reads: server, port, credentials, workstation and domain.
 */
package cz.jalmenex.meddi.support;

public interface ProxyConfig {
    String getServer();
    int getPort();
    String getUserName();
    String getPassword();

    String getWorkstation();
    String getDomain();
}
