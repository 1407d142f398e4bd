/*
 * Turns a monitoring status string into ObjectMonitoringStatus, ignoring case. Unlike the
 * converters that return null, it falls back to UNKNOWN for null, empty or unrecognised input.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ObjectMonitoringStatusConverter implements EnumConverter<ObjectMonitoringStatus> {
    /**
     * This is an instance logger from the log4j 1.x API, not the static log4j 2 logger the other
     * converters use; with only the one INSTANCE, there is a single logger.
     */
    private final Logger logger = Logger.getLogger(getClass());
    public static final EnumConverter<ObjectMonitoringStatus> INSTANCE = new ObjectMonitoringStatusConverter();

    private ObjectMonitoringStatusConverter() {}

    @Override
    public ObjectMonitoringStatus restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            switch (value.toUpperCase()) {
                case "NO_RISKS":
                    return ObjectMonitoringStatus.NO_RISKS;
                case "HAS_RISKS":
                    return ObjectMonitoringStatus.HAS_RISKS;
                case "NOT_MONITORED":
                    return ObjectMonitoringStatus.NOT_MONITORED;
                case "NOT_SUPPORTED":
                // "UNSUPPORTED" is accepted as a second spelling of NOT_SUPPORTED.
                case "UNSUPPORTED":
                    return ObjectMonitoringStatus.NOT_SUPPORTED;
                case "UNKNOWN":
                    return ObjectMonitoringStatus.UNKNOWN;
                default:
                    // Only non-empty unmatched values are logged before they fall through to
                    // UNKNOWN; null and empty reach UNKNOWN without a warning.
                    logger.warn("Unknown object monitoring status: " + value);
                    break;
            }
        }
        return ObjectMonitoringStatus.UNKNOWN;
    }
}
