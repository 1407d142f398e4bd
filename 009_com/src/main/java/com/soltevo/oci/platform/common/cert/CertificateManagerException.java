package com.soltevo.oci.platform.common.cert;

/**
 * {@link CertificateManager Certificate Manager} exception
 */
public class CertificateManagerException extends Exception {
    /**
     * constructor.
     *
     * @param message message
     */
    public CertificateManagerException(String message) {
        super(message);
    }

    /**
     * constructor.
     *
     * @param message message
     * @param cause cause
     */
    public CertificateManagerException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause so callers can still inspect it.
        super(message, cause);
    }
}
