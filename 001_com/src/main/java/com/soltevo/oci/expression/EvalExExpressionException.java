package com.soltevo.oci.expression;

/**
 * Checked exception for invalid filter values and unsupported field types.
 */
public class EvalExExpressionException extends Exception {

  public EvalExExpressionException(String message) {
    super(message);
  }
  
  /**
   * this is a package private constructor
   * which takes exception object
   * @param message
   * @param throwable
   */
  EvalExExpressionException(String message, Throwable throwable) {
    super(message,throwable);
  }
}
