package com.soltevo.oci.central.vault;

/**
 * CentralVaultClientException is a checked exception thrown when there is an error 
 * that CentralVaultClient cannot recover from. 
 */
public class CentralVaultClientException extends Exception {
	/**
	 * Package-private, so only this package creates the exception. Other code can only catch it.
	 */
	CentralVaultClientException(String message) {
		super(message);
	}
	
	CentralVaultClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
