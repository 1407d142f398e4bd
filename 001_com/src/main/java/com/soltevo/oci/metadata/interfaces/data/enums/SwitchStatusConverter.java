/*
 * Turns a numeric switch status code, given as text, into SwitchStatus. It compares the exact
 * string, and null, empty or unlisted codes give UNKNOWN.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwitchStatusConverter implements EnumConverter<SwitchStatus> {
    private static final Logger logger = LogManager.getLogger(SwitchStatusConverter.class);
    public static final SwitchStatusConverter INSTANCE = new SwitchStatusConverter();

    private SwitchStatusConverter() {}

    @Override
    public SwitchStatus restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // There is no trimming or parsing, so " 3" or "03" do not match OK and end as UNKNOWN
            // with a warning.
            switch (value) {
                // "1" maps to UNKNOWN explicitly, so it returns the same value as the fallback but
                // without being logged.
                case "1":
                    return SwitchStatus.UNKNOWN;
                case "2":
                    return SwitchStatus.NOT_SUPPORTED;
                case "3":
                    return SwitchStatus.OK;
                case "4":
                    return SwitchStatus.WARNING;
                case "5":
                    return SwitchStatus.FAULTY;
                default:
                    // Other non-empty codes, such as "0" or "6", are logged and then return
                    // UNKNOWN.
                    logger.warn("Unknown switch status: " + value);
                    break;
            }
        }
        return SwitchStatus.UNKNOWN;
    }

}
