/*
 * Checked exception with a message and, optionally, the underlying error as its cause.
 */
package com.soltevo.oci.platform.common.param;

/**
 * A parameter could not be read, parsed or stored.
 */
public class ParamException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParamException(String message) {
        super(message);
    }

    public ParamException(String message, Throwable cause) {
        super(message, cause);
    }
}
