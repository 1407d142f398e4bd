package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns a string into ZoneMemberType through Enum.valueOf, so the input must match a constant name
 * exactly, including case. Anything else gives null.
 */
public class ZoneMemberTypeConverter implements EnumConverter<ZoneMemberType> {
    private static final Logger logger = LogManager.getLogger(ZoneMemberTypeConverter.class);
    public static final ZoneMemberTypeConverter INSTANCE = new ZoneMemberTypeConverter();

    private ZoneMemberTypeConverter() {}

    @Override
    public ZoneMemberType restValueOf(String value) {
        // valueOf throws NullPointerException for null and IllegalArgumentException for an unknown
        // name; both are caught, logged and turned into null.
        try {
            return ZoneMemberType.valueOf(value);
        } catch (Exception e) {
            logger.warn("Unknown zone member: " + value);
            return null;
        }
    }
}
