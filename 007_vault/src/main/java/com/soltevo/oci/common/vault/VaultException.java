/*
 * Unchecked exception for vault failures, which can wrap an underlying cause.
 */
package com.soltevo.oci.common.vault;

public class VaultException extends RuntimeException {
    public VaultException(String msg) {
        super(msg);
    }
    public VaultException(String msg, Throwable e) {
        super(msg, e);
    }
}
