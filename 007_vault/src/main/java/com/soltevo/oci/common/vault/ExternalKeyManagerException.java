/*
 * Unchecked exception with a message, thrown by ExternalKeyManager on failure.
 */
package com.soltevo.oci.common.vault;

public class ExternalKeyManagerException extends RuntimeException {

    public ExternalKeyManagerException(String message) {
        super(message);
    }
}
