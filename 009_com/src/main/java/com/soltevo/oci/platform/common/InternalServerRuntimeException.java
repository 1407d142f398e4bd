/*
 * Unchecked exception whose four constructors pass an optional message and an optional cause
 * straight through to RuntimeException.
 */
package com.soltevo.oci.platform.common;

public class InternalServerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

    public InternalServerRuntimeException() {
    }

    public InternalServerRuntimeException(String MESSAGE) {
        super(MESSAGE);
    }

    public InternalServerRuntimeException(String MESSAGE, Throwable CAUSE) {
        super(MESSAGE, CAUSE);
    }

    public InternalServerRuntimeException(Throwable CAUSE) {
        super(CAUSE);
    }
}
