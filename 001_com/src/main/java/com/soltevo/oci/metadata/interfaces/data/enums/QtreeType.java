/*
 * Distinguishes DEFAULT from EXPLICIT qtrees, with no behaviour attached.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum QtreeType {
    DEFAULT, EXPLICIT
}
