/*
 * Turns a zone status string into the matching ZoneStatusType constant, with one shared instance
 * serving all callers.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZoneStatusTypeConverter implements EnumConverter<ZoneStatusType> {
  private static final Logger logger = LogManager.getLogger(ZoneStatusTypeConverter.class);

  public static final ZoneStatusTypeConverter INSTANCE = new ZoneStatusTypeConverter();

  private ZoneStatusTypeConverter() {
  }

  @Override
  public ZoneStatusType restValueOf(String value) {
    // Matching is exact and case-sensitive. An unknown name or a null makes valueOf throw; the
    // error is logged and the method returns null instead of failing.
    try {
      return ZoneStatusType.valueOf(value);
    } catch (Exception e) {
      logger.warn("Unknown zone status: " + value);
    }
    return null;
  }
}
