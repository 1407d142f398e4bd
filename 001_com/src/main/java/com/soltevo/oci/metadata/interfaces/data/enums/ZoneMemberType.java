/*
 * Fixed set of six zone-member type constants, with no fields or methods.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum ZoneMemberType {
    SWITCH_PORT,
    PORT_WWN,
    NODE_WWN,
    UNDEFINED_WWN,
    WWN,
    ROUTING
}
