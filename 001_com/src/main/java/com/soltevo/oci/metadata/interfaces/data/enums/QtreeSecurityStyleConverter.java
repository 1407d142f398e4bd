/*
 * Turns a qtree security style string (NTFS, MIXED or UNIX, in any case) into QtreeSecurityStyle.
 * It returns null for null, empty or anything else.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QtreeSecurityStyleConverter implements EnumConverter<QtreeSecurityStyle> {
    private static final Logger logger = LogManager.getLogger(QtreeSecurityStyleConverter.class);
    public static final QtreeSecurityStyleConverter INSTANCE = new QtreeSecurityStyleConverter();

    private QtreeSecurityStyleConverter() {}

    @Override
    public QtreeSecurityStyle restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // Upper-casing first makes "ntfs" and "Ntfs" match the NTFS case.
            switch (value.toUpperCase()) {
                case "NTFS":
                    return QtreeSecurityStyle.NTFS;
                case "MIXED":
                    return QtreeSecurityStyle.MIXED;
                case "UNIX":
                    return QtreeSecurityStyle.UNIX;
                default:
                    // An unmatched non-empty value is logged and falls through to null; empty and
                    // null input skip the log.
                    logger.warn("Unknown Qtree security style: " + value);
                    break;
            }
        }
        return null;
    }
}
