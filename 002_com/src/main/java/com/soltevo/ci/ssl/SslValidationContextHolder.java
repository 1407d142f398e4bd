/*
 * Holds a per-thread marker: disabling stores the requester, the check tests for non-null, and
 * clear removes it. Callers should clear in a finally block, since pooled threads keep the value;
 * passing null leaves validation on.
 */
package com.soltevo.ci.ssl;

/**
 * Thread-local switch for certificate validation: while a caller has disabled it on the current
 * thread, the SSL suppliers hand out trust-all objects.
 */
public final class SslValidationContextHolder {

    private static final ThreadLocal<String> DISABLED_BY = new ThreadLocal<>();

    private SslValidationContextHolder() {
    }

    /**
     * Disables certificate validation on the current thread until {@link #clear()}.
     *
     * @param requester names who asked, for the logs
     */
    public static void disableCertValidation(String requester) {
        DISABLED_BY.set(requester);
    }

    public static boolean isCertValidationDisabled() {
        return DISABLED_BY.get() != null;
    }

    public static void clear() {
        DISABLED_BY.remove();
    }
}
