package com.soltevo.oci.violation;

/**
 * Data carried by a PolicyViolationEvent.
 */
public class PolicyViolation {

}
