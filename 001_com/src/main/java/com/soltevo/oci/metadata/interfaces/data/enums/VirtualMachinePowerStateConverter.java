/*
 * Turns a VM power state string into VirtualMachinePowerState by exact, case-sensitive match.
 * Null, empty or unmatched input gives UNKNOWN.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualMachinePowerStateConverter implements EnumConverter<VirtualMachinePowerState> {
    private static final Logger logger = LogManager.getLogger(VirtualMachinePowerStateConverter.class);
    public static final VirtualMachinePowerStateConverter INSTANCE = new VirtualMachinePowerStateConverter();

    private VirtualMachinePowerStateConverter() {}

    @Override
    public VirtualMachinePowerState restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // The input spellings differ from the constant names; for example, "poweredOn" gives
            // ON, while "ON" or "PoweredOn" miss and become UNKNOWN.
            switch (value) {
                case "poweredOn":
                    return VirtualMachinePowerState.ON;
                case "poweredOff":
                    return VirtualMachinePowerState.OFF;
                case "suspended":
                    return VirtualMachinePowerState.SUSPENDED;
                default:
                    // Every non-empty unmatched value is logged, including the text "unknown",
                    // because no case lists it.
                    logger.warn("Unknown VM power state: " + value);
                    break;
            }
        }
        return VirtualMachinePowerState.UNKNOWN;
    }

}
