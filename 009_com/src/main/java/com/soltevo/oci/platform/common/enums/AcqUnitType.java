package com.soltevo.oci.platform.common.enums;

/**
 * Acquisition unit type
 */
public enum AcqUnitType {
    /** Local acquisition unit */
    LAU,

    /** Remote acquisition unit */
    RAU;
}
