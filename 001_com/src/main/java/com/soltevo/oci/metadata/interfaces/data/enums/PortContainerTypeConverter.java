/*
 * Turns a port container type string into PortContainerType, ignoring case. It returns null for
 * null, empty or unrecognised input, and it accepts the same spellings as DeviceTypeConverter
 * except OBJECTSTORAGE.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortContainerTypeConverter implements EnumConverter<PortContainerType> {
    private static final Logger logger = LogManager.getLogger(PortStateConverter.class);
    /**
     * There is one shared instance; the private constructor stops any other from being created.
     */
    public static final PortContainerTypeConverter INSTANCE = new PortContainerTypeConverter();

    private PortContainerTypeConverter() {}

    @Override
    public PortContainerType restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            switch (value.toUpperCase()) {
                case "HOST":
                    return PortContainerType.HOST;
                case "STORAGE":
                    return PortContainerType.STORAGE;
                case "TAPE":
                    return PortContainerType.TAPE;
                case "SWITCH":
                    return PortContainerType.SWITCH;
                // Both spellings give GENERIC, so the result does not say which one was sent.
                case "UNKNOWN":
                case "GENERIC":
                    return PortContainerType.GENERIC;
                // "NPV_SWITCH" is matched with its underscore included.
                case "NPV_SWITCH":
                    return PortContainerType.NPV_SWITCH;
                default:
                    // An unmatched non-empty value is logged at warn level, then null is returned;
                    // null and empty input return null without logging.
                    logger.warn("Unknown port container type: " + value);
                    break;
            }
        }
        return null;
    }
}
