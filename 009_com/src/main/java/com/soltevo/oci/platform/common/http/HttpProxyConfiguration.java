/*
 * Immutable value that holds proxy settings and is compared and hashed on all five fields.
 */
package com.soltevo.oci.platform.common.http;

import java.util.Objects;

/**
 * HTTP proxy settings: host, port and optional credentials. DEFAULT means no proxy.
 */
public class HttpProxyConfiguration {

    /**
     * Disabled, with no host, port 0 and no credentials; any instance built with the same values
     * equals it.
     */
    public static final HttpProxyConfiguration DEFAULT = new HttpProxyConfiguration(false, null, 0, null, null);

    private final boolean enabled;
    private final String host;
    private final int port;
    private final String userName;
    private final String password;

    /**
     * Values are stored without checks, so a configuration that is enabled with a null host or
     * port 0 is accepted.
     */
    public HttpProxyConfiguration(boolean enabled, String host, int port, String userName, String password) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpProxyConfiguration)) {
            return false;
        }
        HttpProxyConfiguration that = (HttpProxyConfiguration) o;
        // The password takes part too, so two configurations that differ only in password are
        // unequal; two null fields count as equal.
        return enabled == that.enabled && port == that.port && Objects.equals(host, that.host)
                && Objects.equals(userName, that.userName) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal configurations hash alike.
        return Objects.hash(enabled, host, port, userName, password);
    }
}
