/*
 * Sets the JVM-wide HttpsURLConnection default socket factory and hostname verifier from two
 * suppliers, which are fetched after certificate validation is disabled in
 * SslValidationContextHolder under a fixed label. The holder is cleared in finally, and every
 * exception is swallowed, so callers cannot tell whether the defaults changed.
 */
package com.seldania.commons.keystore;

import com.soltevo.ci.ssl.SslValidationContextHolder;
import com.soltevo.ci.ssl.httpclient4.HostnameVerifierSupplier;
import com.soltevo.ci.ssl.jdk.SslContextSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class SSLCertificateCheckUtil {
    /**
     * Throwing here makes reflective instantiation fail as well, not just ordinary construction.
     */
    private SSLCertificateCheckUtil() {
        throw new AssertionError("This class should not be instantiated.");
    }

    /*
     * DO NOT USE THIS METHOD IN PRODUCTION CODE WITHOUT CAREFUL REVIEW OF SECURITY CONSEQUENCES
     */
    public static void disableSSLCertificateChecks() {
        try {
            SslValidationContextHolder.disableCertValidation("ssl_certificate_check_util");

            final SSLContext sslContext = SslContextSupplier.INSTANCE.get();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(HostnameVerifierSupplier.INSTANCE.get());
        } catch (Exception ex) {
            // ignored
        } finally {
            // Clearing runs on success and on failure, while defaults already set on
            // HttpsURLConnection stay in place for later connections.
            SslValidationContextHolder.clear();
        }

    }
}
