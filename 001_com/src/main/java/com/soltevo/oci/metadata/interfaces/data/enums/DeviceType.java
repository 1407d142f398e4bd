/*
 * Lists seven device kinds, from hosts and storage to NPV switches.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum DeviceType {
    HOST,
    STORAGE,
    SWITCH,
    OBJECTSTORAGE,
    TAPE,
    GENERIC,
    NPV_SWITCH
}
