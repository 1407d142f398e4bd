/*
 * Picks the hostname verifier for HttpClient 4 connections from the current thread's switch in
 * SslValidationContextHolder, which is read again on every get call.
 */
package com.soltevo.ci.ssl.httpclient4;

import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;

import com.soltevo.ci.ssl.SslValidationContextHolder;

/**
 * Supplies HttpClient 4's default hostname verifier, or one that accepts every host while
 * validation is disabled on the current thread.
 */
public enum HostnameVerifierSupplier implements Supplier<HostnameVerifier> {
    INSTANCE;

    @Override
    public HostnameVerifier get() {
        // The result reflects the switch only at call time, and a verifier a caller keeps does not
        // follow later changes.
        return SslValidationContextHolder.isCertValidationDisabled() ? NoopHostnameVerifier.INSTANCE
                : new DefaultHostnameVerifier();
    }
}
