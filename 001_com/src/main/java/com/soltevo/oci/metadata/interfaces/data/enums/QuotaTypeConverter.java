/*
 * Turns a quota type string (USER, GROUP or TREE, in any case) into QuotaType. It returns null for
 * null, empty or other values.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuotaTypeConverter implements EnumConverter<QuotaType> {
    private static final Logger logger = LogManager.getLogger(QuotaTypeConverter.class);
    public static final QuotaTypeConverter INSTANCE = new QuotaTypeConverter();

    private QuotaTypeConverter() {}

    @Override
    public QuotaType restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // Upper-casing first lets "tree" and "Tree" both give TREE.
            switch (value.toUpperCase()) {
                case "USER":
                    return QuotaType.USER;
                case "GROUP":
                    return QuotaType.GROUP;
                case "TREE":
                    return QuotaType.TREE;
                default:
                    // An unmatched non-empty value is logged and the method returns null; null and
                    // empty input return null silently.
                    logger.warn("Unknown Quota type: " + value);
                    break;
            }
        }
        return null;
    }
}
