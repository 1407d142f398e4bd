/*
 * Offers two custom type choices, CAPACITY or NONE, without behaviour.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum CustomType {
    CAPACITY, NONE
}
