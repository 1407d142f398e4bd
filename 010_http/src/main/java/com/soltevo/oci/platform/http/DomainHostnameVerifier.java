/*
 * Decides whether a TLS peer hostname is accepted by checking only its ending against four fixed
 * domain suffixes. The SSL session is never consulted, and any other name, including null, is
 * logged and rejected.
 */
package com.soltevo.oci.platform.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * implementation of HostnameVerifier which trusts any hosts ending with
 * one of the known service domains
 *
 */
public class DomainHostnameVerifier implements HostnameVerifier {
    private static final Logger logger = LogManager.getLogger();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The null check comes first so endsWith is never called on a null name.
        if (hostname != null &&
                (hostname.endsWith("portal.example")
                        || hostname.endsWith("portal-qa.example")
                        || hostname.endsWith("portal-rtp.example")
                        || hostname.endsWith("portal-dev.example")
                )
        ) {
            return true;
        }

        logger.warn("Hostname cannot be verified: " + hostname);
        return false;
    }
}
