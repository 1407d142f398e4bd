/*
 * Turns a qtree type string (DEFAULT or EXPLICIT, in any case) into QtreeType. It returns null for
 * null, empty or other values.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QtreeTypeConverter implements EnumConverter<QtreeType> {
    private static final Logger logger = LogManager.getLogger(QtreeTypeConverter.class);
    public static final QtreeTypeConverter INSTANCE = new QtreeTypeConverter();

    private QtreeTypeConverter() {}

    @Override
    public QtreeType restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // Upper-casing first makes "explicit" match EXPLICIT.
            switch (value.toUpperCase()) {
                case "DEFAULT":
                    return QtreeType.DEFAULT;
                case "EXPLICIT":
                    return QtreeType.EXPLICIT;
                default:
                    // Only non-empty unmatched values reach this warning; the method then returns
                    // null.
                    logger.warn("Unknown Qtree type: " + value);
                    break;
            }
        }
        return null;
    }
}
