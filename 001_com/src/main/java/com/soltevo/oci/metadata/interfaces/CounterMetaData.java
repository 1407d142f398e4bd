/*
 * Holds a counter's display metadata, its Prelert metadata and a history flag. Each setter returns
 * this so calls can be chained, and the overloaded setMetaData chooses which field to fill by the
 * static type of its argument.
 */
package com.soltevo.oci.metadata.interfaces;

import com.soltevo.oci.metadata.interfaces.data.DisplayMetaData;

public class CounterMetaData {
  private DisplayMetaData displayMetaData;

  private PrelertMetaData prelertMetaData;
  private boolean supportsHistory;

  {
    supportsHistory = true;
  }

  public CounterMetaData setMetaData(DisplayMetaData displayMetaData) {
    this.displayMetaData = displayMetaData;
    return this;
  }

  public CounterMetaData setMetaData(PrelertMetaData prelertMetaData) {
    this.prelertMetaData = prelertMetaData;
    return this;
  }

  public DisplayMetaData getDisplayMetaData() {
    return displayMetaData;
  }

  public PrelertMetaData getPrelertMetaData() {
    return prelertMetaData;
  }

  public boolean isSupportsHistory() {
    return supportsHistory;
  }

  public CounterMetaData setSupportsHistory(boolean supportsHistory) {
    this.supportsHistory = supportsHistory;
    return this;
  }
}
