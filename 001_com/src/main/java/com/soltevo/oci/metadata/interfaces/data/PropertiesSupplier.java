package com.soltevo.oci.metadata.interfaces.data;

/**
 * Specifies the QueryProperties to use for a Provider.
 */
public interface PropertiesSupplier {

}
