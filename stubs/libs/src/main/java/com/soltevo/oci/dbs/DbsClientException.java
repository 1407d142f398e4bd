package com.soltevo.oci.dbs;

/**
 * Stand-in for the DBS (database service) client's failure (outside code, not available here).
 */
public class DbsClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbsClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
