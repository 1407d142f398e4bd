package com.soltevo.oci.metadata.interfaces.data;

/**
 * Specifies DB or REST Properties.
 */
public interface QueryProperties {

}
