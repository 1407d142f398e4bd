package com.soltevo.oci.jwt;

/**
 * Checked, message-only exception that the JWT helpers rethrow as RuntimeException.
 */
public class NoAlgorithmFoundException extends Exception {
  private static final long serialVersionUID = 1L;

  public NoAlgorithmFoundException(String message) {
    super(message);
  }
}
