package com.soltevo.oci.platform.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * implementation of HostnameVerifier which trusts hosts in one of the
 * known service domains whose certificate matches them
 *
 */
public class DomainHostnameVerifier implements HostnameVerifier {
    private static final Logger logger = LogManager.getLogger();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (hostname != null && new DefaultHostnameVerifier().verify(hostname, session) &&
                (("." + hostname).endsWith(".portal.example")
                        || ("." + hostname).endsWith(".portal-qa.example")
                        || ("." + hostname).endsWith(".portal-rtp.example")
                        || ("." + hostname).endsWith(".portal-dev.example")
                )
        ) {
            return true;
        }

        logger.warn("Hostname cannot be verified: " + hostname);
        return false;
    }
}
