/*
 * Lists five switch status values, including NOT_SUPPORTED and UNKNOWN.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum SwitchStatus {
    NOT_SUPPORTED, OK, FAULTY, WARNING, UNKNOWN
}
