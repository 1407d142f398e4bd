package com.soltevo.oci.metadata.interfaces.data;

/**
 * Specifies the SQL Query Properties to use for a Provider.
 */
public interface QueryPropertiesSupplier extends PropertiesSupplier {
  /**
   * SQL counterpart of RESTQueryPropertiesSupplier.getRESTQueryProperties.
   */
  DbQueryProperties getQueryProperties();
}
