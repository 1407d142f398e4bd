/*
 * Turns a PrelertObjectStatus string into its constant, ignoring case. It returns null for null,
 * empty or unrecognised input.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrelertObjectStatusConverter implements EnumConverter<PrelertObjectStatus> {
    /**
     * An instance logger is enough, because the private constructor leaves INSTANCE as the only
     * object.
     */
    private final Logger logger = LogManager.getLogger(getClass());
    public static final EnumConverter INSTANCE = new PrelertObjectStatusConverter();

    private PrelertObjectStatusConverter() {}

    @Override
    public PrelertObjectStatus restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // Upper-casing lets "learning" and "Learning" match the same case.
            switch (value.toUpperCase()) {
                case "LEARNING":
                    return PrelertObjectStatus.LEARNING;
                case "SUCCESS":
                    return PrelertObjectStatus.SUCCESS;
                case "EXCEEDS":
                    return PrelertObjectStatus.EXCEEDS;
                case "FAILED":
                    return PrelertObjectStatus.FAILED;
                default:
                    // Only non-empty unmatched values are logged; null and empty input return null
                    // without a warning.
                    logger.warn("Unknown Prelert object status: " + value);
                    break;
            }
        }
        return null;
    }
}
