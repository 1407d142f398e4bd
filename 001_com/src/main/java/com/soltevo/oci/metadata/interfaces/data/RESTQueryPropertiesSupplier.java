package com.soltevo.oci.metadata.interfaces.data;

/**
 * Specifies the REST Properties to use for a Provider.
 */
public interface RESTQueryPropertiesSupplier extends PropertiesSupplier {
  /**
   * REST counterpart of QueryPropertiesSupplier.getQueryProperties.
   */
  RESTQueryProperties getRESTQueryProperties();
}
