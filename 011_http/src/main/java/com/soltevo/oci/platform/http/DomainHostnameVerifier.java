/*
 * Accepts a TLS peer when Apache's default hostname check passes or, failing that, when the
 * hostname falls under the parent domain of the certificate's common name. The default verdict is
 * computed first. The common-name fallback runs only when that verdict fails and the hostname does
 * not end in the fixed suffix. Any failure to read the peer certificates returns false.
 */
package com.soltevo.oci.platform.http;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DomainHostnameVerifier implements HostnameVerifier {
    private static final Logger logger = LogManager.getLogger();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean valid = (new DefaultHostnameVerifier().verify(hostname, session));
        if (!valid && !(hostname!=null && hostname.endsWith("insights.product.example"))) {
            try {
                Certificate[] peerCertificates = session.getPeerCertificates();
                if (peerCertificates != null) {
                    // The first entry is the peer's own certificate. Example: CN api.example.com
                    // gives the domain example.com, so the hostname web.example.com passes.
                    X509Certificate x509 = (X509Certificate) peerCertificates[0];
                    String cn = getCommonName(x509);
                    String hostnameDomain = StringUtils.substring(cn, cn.indexOf(".") + 1);
                    // A domain with no dot, such as com taken from CN host.com, is rejected.
                    valid = hostnameDomain.contains(".") && hostname.endsWith("." + hostnameDomain);
                } else {
                    logger.error("Peer certificate is null ");
                    return false;
                }
            } catch (SSLPeerUnverifiedException e) {
                logger.error("Failed to get peer certificate: " + e.getMessage(), e);
                return false;
            }
        }
        return valid;
    }

    private String getCommonName(X509Certificate certificate) {
        String name = certificate.getSubjectX500Principal().getName();
        // Takes the text after the first CN= up to the next comma, or to the end of the name when
        // no comma follows.
        int start = name.indexOf("CN=") + 3;
        int end = name.indexOf(",", start);
        end = end > 0 ? end : name.length();
        return name.substring(start, end);
    }
}
