package com.soltevo.oci.metadata.interfaces.data;

import com.soltevo.oci.metadata.interfaces.BatchProperties;

/**
 * Specifies the rest endpoint and fields to collect for a Provider.
 */
public interface BatchRESTProperties extends BatchProperties {

}
