/*
 * Turns a VM guest state string into VirtualMachineGuestState by exact, case-sensitive match on
 * camelCase spellings. Null, empty or unmatched input gives UNKNOWN.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.soltevo.oci.metadata.interfaces.data.EnumConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualMachineGuestStateConverter implements EnumConverter<VirtualMachineGuestState> {
    private static final Logger logger = LogManager.getLogger(VirtualMachineGuestStateConverter.class);
    public static final VirtualMachineGuestStateConverter INSTANCE = new VirtualMachineGuestStateConverter();

    private VirtualMachineGuestStateConverter() {}

    @Override
    public VirtualMachineGuestState restValueOf(String value) {
        if (StringUtils.isNotEmpty(value)) {
            // No case folding is done here, unlike the upper-casing converters, so "Running" or
            // "RUNNING" miss the "running" case and end as UNKNOWN after a warning.
            switch (value) {
                case "notRunning":
                    return VirtualMachineGuestState.NOT_RUNNING;
                case "resetting":
                    return VirtualMachineGuestState.RESETTING;
                case "running":
                    return VirtualMachineGuestState.RUNNING;
                case "shuttingDown":
                    return VirtualMachineGuestState.SHUTTING_DOWN;
                case "standby":
                    return VirtualMachineGuestState.STANDBY;
                case "stopping":
                    return VirtualMachineGuestState.STOPPING;
                // The lowercase "unknown" maps explicitly, so it is not logged, although the
                // fallback returns the same constant.
                case "unknown":
                    return VirtualMachineGuestState.UNKNOWN;
                default:
                    // Only non-empty unmatched values are logged; null and empty input return
                    // UNKNOWN silently.
                    logger.warn("Unknown VM guest state: " + value);
                    break;
            }
        }
        return VirtualMachineGuestState.UNKNOWN;
    }

}
