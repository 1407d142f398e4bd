/*
 * Fixed set of four power-state constants, with no fields or methods.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum VirtualMachinePowerState {
    ON,
    OFF,
    SUSPENDED,
    UNKNOWN;
}
