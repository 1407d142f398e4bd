/*
 * Checked exception with a message and optional cause;
 * VersionedSearchMetaData.processExtendedMetaDataJson throws it when an extended name clashes with
 * an existing one.
 */
package com.soltevo.oci.metadata.interfaces;

/**
 * Raised when search metadata cannot be loaded or conflicts with metadata already known.
 */
public class MetaDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetaDataException(String message) {
		super(message);
	}

	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
