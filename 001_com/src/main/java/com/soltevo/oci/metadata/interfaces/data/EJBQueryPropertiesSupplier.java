/*
 * Implemented by types that can supply their EJB query properties.
 */
package com.soltevo.oci.metadata.interfaces.data;

public interface EJBQueryPropertiesSupplier {
    EJBQueryProperties getEJBQueryProperties();
}
