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
        // a leading dot makes each domain match whole labels only
        String dotted = "." + hostname;
        if (hostname != null && new DefaultHostnameVerifier().verify(hostname, session) &&
                (dotted.endsWith(".portal.example")
                        || dotted.endsWith(".portal-qa.example")
                        || dotted.endsWith(".portal-rtp.example")
                        || dotted.endsWith(".portal-dev.example")
                )
        ) {
            return true;
        }

        logger.warn("Hostname cannot be verified: " + hostname);
        return false;
    }
}
