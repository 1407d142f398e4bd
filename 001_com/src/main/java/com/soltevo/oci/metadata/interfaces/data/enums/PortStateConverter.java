/*
 * Turns a numeric port state code, given as text, into PortState. It compares the exact string,
 * and null, empty or unlisted codes give UNKNOWN.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortStateConverter implements EnumConverter<PortState> {
    public static final PortStateConverter INSTANCE = new PortStateConverter();

    private PortStateConverter() {}

    /**
     * The constructor must not log, because INSTANCE is created before this static field is set.
     */
    private static final Logger logger = LogManager.getLogger(PortStateConverter.class);

    @Override
    public PortState restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // The raw string is compared with no trimming or number parsing, so " 2" or "02" miss
            // every case and become UNKNOWN after a warning.
            switch (value) {
                case "-1":
                    return PortState.INACTIVE;
                case "1":
                // Both codes map to UNKNOWN without a warning, while unlisted codes such as "7" or
                // "8" also end as UNKNOWN but are logged.
                case "-2147483648":
                    return PortState.UNKNOWN;
                case "2":
                    return PortState.ONLINE;
                case "3":
                    return PortState.OFFLINE;
                case "4":
                    return PortState.TESTING;
                case "5":
                    return PortState.FAULTY;
                case "6":
                    return PortState.NO_LIGHT;
                case "9":
                    return PortState.NOT_LICENSED;
                default:
                    logger.warn("Unknown port state: " + value);
                    break;
            }
        }
        return PortState.UNKNOWN;
    }

}
