/*
 * Derives proxy settings from one URI string that is parsed once in the constructor. Server and
 * port come straight from the URI, user name and password come from its user-info part split at
 * colons, and workstation and domain are always null.
 */
package cz.jalmenex.meddi.support;

import java.net.URI;
import java.net.URISyntaxException;

public class ProxyConfigImpl implements ProxyConfig {

    URI uri;

    /**
     * Throws URISyntaxException for a malformed address, so no instance exists without a parsed
     * URI.
     */
    public ProxyConfigImpl(String address) throws URISyntaxException {
        uri = new URI(address);
    }

    @Override
    public String getServer() {
        return uri.getHost();
    }

    @Override
    public int getPort() {
        // java.net.URI returns -1 when the address carries no port.
        return uri.getPort();
    }

    @Override
    public String getUserName() {
        String result = null;
        String userAndPassword = uri.getUserInfo();
        if (userAndPassword !=null) {
            // For user info "user:pw" the user name is "user"; with no colon the whole user info
            // is the name.
            String[] userPasswdInfo = userAndPassword.split(":");
            if (userPasswdInfo.length > 0) {
                result = userPasswdInfo[0];
            }
        }
        return result;
    }

    @Override
    public String getPassword() {
        String result = null;
        String userAndPassword = uri.getUserInfo();
        if (userAndPassword != null) {
            // For "user:pw" this yields "pw"; with no colon the array has one element and the
            // password stays null.
            String[] userPasswdInfo = userAndPassword.split(":");
            if (userPasswdInfo.length > 1) {
                result = userPasswdInfo[1];
            }
        }
        return result;
    }

    @Override
    public String getWorkstation() {
        return null;
    }

    @Override
    public String getDomain() {
        return null;
    }
}
