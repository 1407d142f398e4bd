package com.soltevo.oci.jwt;

/**
 * Exception when expired JWT Token
 *
 */
public class ExpiredTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with message.
     *
     * @param message detail message
     */
    public ExpiredTokenException(String message) {
        // Checked exception, so token readers must catch or declare expiry separately.
        super(message);
    }
}
