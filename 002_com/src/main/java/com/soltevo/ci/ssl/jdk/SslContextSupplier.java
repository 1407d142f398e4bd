/*
 * Returns the SSLContext for outgoing TLS: the JVM default while certificate checks are on, and
 * otherwise a fresh TLS context whose only trust manager accepts any chain. The choice is made on
 * every get call from the current thread's switch.
 */
package com.soltevo.ci.ssl.jdk;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.soltevo.ci.ssl.SslValidationContextHolder;

/**
 * Supplies the JDK's default SSLContext, or one that trusts every certificate while validation is
 * disabled on the current thread.
 */
public enum SslContextSupplier implements Supplier<SSLContext> {
    INSTANCE;

    /**
     * A trust manager whose checks are empty, so it never rejects a chain, and whose
     * accepted-issuer list is empty.
     */
    private static final TrustManager[] TRUST_ALL = {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    @Override
    public SSLContext get() {
        try {
            if (!SslValidationContextHolder.isCertValidationDisabled()) {
                return SSLContext.getDefault();
            }
            // A new context is made per call and not cached, so each caller in disabled mode gets
            // its own.
            SSLContext context = SSLContext.getInstance("TLS");
            // Passing null key managers leaves key selection to the provider's default.
            context.init(null, TRUST_ALL, new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            // Wraps the checked GeneralSecurityException, from getDefault, getInstance or init, as
            // unchecked, because Supplier.get cannot declare it.
            throw new IllegalStateException("Cannot create the SSL context", e);
        }
    }
}
