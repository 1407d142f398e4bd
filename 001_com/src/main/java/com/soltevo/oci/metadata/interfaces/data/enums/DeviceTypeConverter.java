/*
 * Turns a device type string from a REST call into a DeviceType, ignoring case. It returns null
 * for null, empty or unrecognised input.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * There is one shared instance, because the constructor is private and the converter keeps no
 * state.
 */
public class DeviceTypeConverter implements EnumConverter<DeviceType> {
    private static final Logger logger = LogManager.getLogger(DeviceTypeConverter.class);
    public static final DeviceTypeConverter INSTANCE = new DeviceTypeConverter();

    private DeviceTypeConverter() {}

    @Override
    public DeviceType restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // Upper-casing first means "host", "Host" and "HOST" all match the same case.
            switch (value.toUpperCase()) {
                case "HOST":
                    return DeviceType.HOST;
                case "STORAGE":
                    return DeviceType.STORAGE;
                case "TAPE":
                    return DeviceType.TAPE;
                case "SWITCH":
                    return DeviceType.SWITCH;
                case "NPV_SWITCH":
                    return DeviceType.NPV_SWITCH;
                case "OBJECTSTORAGE":
                    return DeviceType.OBJECTSTORAGE;
                // Both spellings give GENERIC, so callers cannot tell which one was sent.
                case "UNKNOWN":
                case "GENERIC":
                    return DeviceType.GENERIC;
                default:
                    // Only non-empty unmatched values are logged; null and empty input return null
                    // without a warning.
                    logger.warn("Unknown Device type: " + value);
                    break;
            }
        }
        return null;
    }
}
