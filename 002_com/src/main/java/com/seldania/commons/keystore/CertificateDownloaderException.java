/*
 * Checked exception with a message and, optionally, the cause it wraps.
 */
package com.seldania.commons.keystore;

public class CertificateDownloaderException extends Exception {

    public CertificateDownloaderException(String message) {
        super(message);
    }

    public CertificateDownloaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
