/*
 * Exposes PortType.getValue through the EnumConverter interface as one shared instance, so REST
 * strings resolve case-insensitively and null or unknown values become UNKNOWN.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

/**
 * Converts rest String values to expected enum values.
 *
 */
public class PortTypeConverter implements EnumConverter<PortType> {

    public static final PortTypeConverter INSTANCE = new PortTypeConverter();

    private PortTypeConverter() {
    }

    @Override
    public PortType restValueOf(String value) {
        return PortType.getValue(value);
    }
}
