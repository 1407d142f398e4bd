/*
 * Chooses the HttpClient 4 SSL socket factory on each call from the current thread's validation
 * switch. When checks are off, it joins the trust-all context and the accept-all verifier from the
 * sibling suppliers.
 */
package com.soltevo.ci.ssl.httpclient4;

import java.util.function.Supplier;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import com.soltevo.ci.ssl.SslValidationContextHolder;
import com.soltevo.ci.ssl.jdk.SslContextSupplier;

/**
 * Supplies the default socket factory of HttpClient 4, or a trust-all one while validation is
 * disabled on the current thread.
 */
public class SslSocketFactorySupplier implements Supplier<SSLConnectionSocketFactory> {

    @Override
    public SSLConnectionSocketFactory get() {
        if (!SslValidationContextHolder.isCertValidationDisabled()) {
            return SSLConnectionSocketFactory.getSocketFactory();
        }
        // Both suppliers read the same switch again, so here they return their disabled variants.
        // This path makes a new factory per call, while the enabled path returns the library's
        // shared default.
        return new SSLConnectionSocketFactory(SslContextSupplier.INSTANCE.get(), HostnameVerifierSupplier.INSTANCE.get());
    }
}
