/*
 * Fixed set of seven guest-state constants, with no fields or methods.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum VirtualMachineGuestState {
    NOT_RUNNING,
    RESETTING,
    RUNNING,
    SHUTTING_DOWN,
    STANDBY,
    UNKNOWN,
    STOPPING;
}
