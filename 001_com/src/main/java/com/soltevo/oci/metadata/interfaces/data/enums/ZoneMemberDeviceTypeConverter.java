package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns a zone member device type string into ZoneMemberDeviceType, ignoring case. It returns null
 * for null, empty or unrecognised input, and it never logs.
 */
public class ZoneMemberDeviceTypeConverter implements EnumConverter<ZoneMemberDeviceType> {
    private static final Logger logger = LogManager.getLogger(ZoneMemberDeviceTypeConverter.class);
    public static final ZoneMemberDeviceTypeConverter INSTANCE = new ZoneMemberDeviceTypeConverter();

    private ZoneMemberDeviceTypeConverter() {}

    @Override
    public ZoneMemberDeviceType restValueOf(String value) {
        // Only null is checked here; an empty string upper-cases to "" and reaches the default
        // case, which also returns null.
        if (value == null) {
            return null;
        }
        switch (value.toUpperCase()) {
            case "HOST":
                return ZoneMemberDeviceType.HOST;
            case "STORAGE":
                return ZoneMemberDeviceType.STORAGE;
            case "TAPE":
                return ZoneMemberDeviceType.TAPE;
            case "UNKNOWN":
            // Both spellings give GENERIC.
            case "GENERIC":
                return ZoneMemberDeviceType.GENERIC;
            default:
                // Unlike the other converters, unmatched values return null without a warning.
                return null;
        }
    }

}
