package com.soltevo.oci.data;

/**
 * Data carried by a DatasourceEvent.
 */
public class DatasourceData {

}
