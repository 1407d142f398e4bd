/*
 * Holds how a field is displayed: a display name and a custom type that are fixed when the object
 * is built, plus a unit that setUnit can replace later, which SearchMetaData.setUnit relies on.
 */
package com.soltevo.oci.metadata.interfaces.data;

import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.enums.CustomType;

public class DisplayMetaData {
  private final String displayName;
  private Unit unitStr;
  private final CustomType customType;

  /**
   * The two-argument form uses CustomType.NONE as the custom type.
   */
  public DisplayMetaData(String displayName, Unit unitStr) {
    this(displayName, unitStr, CustomType.NONE);
  }

  public DisplayMetaData(String displayName, Unit unitStr, CustomType customType) {
    this.displayName = displayName;
    this.unitStr = unitStr;
    this.customType = customType;
  }

  public String displayName() {
    return displayName;
  }

  public Unit unit() {
    return unitStr;
  }

  public void setUnit(Unit unit) {
    this.unitStr = unit;
  }

  public CustomType customType() {
    return customType;
  }
}
