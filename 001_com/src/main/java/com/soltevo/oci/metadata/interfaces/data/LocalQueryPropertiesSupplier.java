/*
 * Implemented by types that can supply their local query properties.
 */
package com.soltevo.oci.metadata.interfaces.data;

public interface LocalQueryPropertiesSupplier {
    LocalQueryProperties getLocalQueryProperties();
}
