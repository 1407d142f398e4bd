/*
 * Lists the aggregation kinds; parse returns the constant whose name matches exactly, or null for
 * null, unknown or differently cased text.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum AggregateType {
  NONE,
  MIN,
  MAX,
  AVG,
  SUM,
  WEIGHTED_AVG,
  LAST,
  FIRST,
  CHANGE,
  CHANGE_RATIO;

  public static AggregateType parse(String str) {
    AggregateType aggregateType = null;
    try {
      aggregateType = AggregateType.valueOf(str);
    } catch (Throwable t) {
    }
    return aggregateType;
  }
}
