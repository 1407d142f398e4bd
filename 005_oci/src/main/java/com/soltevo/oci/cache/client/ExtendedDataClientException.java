/*
 * Checked exception that always carries the underlying cause along with its message.
 */
package com.soltevo.oci.cache.client;

/**
 * Raised when the extended data client cannot be created or the metadata cannot be read.
 */
public class ExtendedDataClientException extends Exception {

  public ExtendedDataClientException(String message, Throwable cause) {
    super(message, cause);
  }

}
