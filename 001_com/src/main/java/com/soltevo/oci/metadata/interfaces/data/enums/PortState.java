package com.soltevo.oci.metadata.interfaces.data.enums;

/**
 * REST values are numeric codes translated by PortStateConverter, not constant names.
 */
public enum PortState {
    INACTIVE, ONLINE, OFFLINE, TESTING, FAULTY, NO_LIGHT, NOT_LICENSED, UNKNOWN
}
