/*
 * Fixed set of nine zone-status constants, with no fields or methods. A switch over this type that
 * must cover every value needs all nine cases.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum ZoneStatusType {
    CONNECTED,
    NOT_CONNECTED,
    PORT_CONNECTED_TO_ANOTHER_SWITCH,
    UNDEFINED_WWN,
    WWN_DEFINED_IN_FABRIC_X_BUT_CONNECTED_TO_FABRIC_Y,
    WWN_OF_SWITCH,
    CONNECTED_SWITCH_PORT_NOT_IN_VSAN,
    NODE_WITH_NO_PORTS,
    WWN_OF_DEAD_NODE
}
