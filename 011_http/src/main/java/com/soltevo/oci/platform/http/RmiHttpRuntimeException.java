package com.soltevo.oci.platform.http;

/**
 * Exception to be thrown in the RMI Http libs.
 *
 */
@SuppressWarnings("unused")
public class RmiHttpRuntimeException extends RuntimeException {
    /**
     * Private so every instance is created with a message.
     */
    private RmiHttpRuntimeException() {
        super();
    }

    public RmiHttpRuntimeException(String message) {
        super(message);
    }

    public RmiHttpRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
