/*
 * Holds an immutable flag saying whether a counter is a Prelert counter; the no-argument
 * constructor sets it to false.
 */
package com.soltevo.oci.metadata.interfaces;

public class PrelertMetaData {
  private final boolean prelertCounter;

  public PrelertMetaData() {
    this(false);
  }

  public PrelertMetaData(boolean prelertCounter) {
    this.prelertCounter = prelertCounter;
  }

  public boolean isPrelertCounter() {
    return prelertCounter;
  }
}
