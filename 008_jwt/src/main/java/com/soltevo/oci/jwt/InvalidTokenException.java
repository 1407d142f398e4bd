/*
 * Checked exception for tokens that fail decoding or verification; JWTUtils.fromJWT throws it for
 * a token signed with another secret, and the cause constructor keeps the underlying library
 * error.
 */
package com.soltevo.oci.jwt;

/**
 * Exception when the JWT Token cannot be decoded or verified
 *
 */
public class InvalidTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with message.
     *
     * @param message detail message
     */
    public InvalidTokenException(String message) {
        super(message);
    }

    /**
     * Constructor with message and cause.
     *
     * @param message detail message
     * @param cause the cause
     */
    public InvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
