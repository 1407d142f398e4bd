/*
 * Plain checked exception; the no-argument constructor leaves message and cause null, while the
 * others set them as given.
 */
package com.soltevo.oci.platform.common;

/**
 * Checked exception for internal server failures; each constructor passes its arguments straight
 * to Exception.
 */
public class InternalServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public InternalServerException() {
    }

    public InternalServerException(String message) {
        super(message);
    }

    public InternalServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
