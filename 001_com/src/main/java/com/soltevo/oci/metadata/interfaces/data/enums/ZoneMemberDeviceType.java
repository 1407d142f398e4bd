/*
 * Fixed set of four device-type constants, with no fields or methods.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum ZoneMemberDeviceType {
    HOST,
    STORAGE,
    GENERIC,
    TAPE;
}
