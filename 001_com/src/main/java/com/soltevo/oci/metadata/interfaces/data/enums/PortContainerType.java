/*
 * Names what a port can belong to, and marks HOST, STORAGE and TAPE as node-port containers
 * through one shared set.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import java.util.EnumSet;

public enum PortContainerType {

    HOST,
    STORAGE,
    TAPE,
    SWITCH,
    GENERIC,
    NPV_SWITCH;

    private static final EnumSet<PortContainerType> NODE_PORT_CONTAINERS =
            EnumSet.of(HOST, STORAGE, TAPE);

    public boolean isNodePortContainer() {
        return NODE_PORT_CONTAINERS.contains(this);
    }

    /**
     * Null-tolerant form of the instance check: a null value yields false.
     */
    public static boolean isNodePortContainer(PortContainerType value) {
        return value != null && value.isNodePortContainer();
    }
}
