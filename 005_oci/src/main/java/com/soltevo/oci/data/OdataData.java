package com.soltevo.oci.data;

/**
 * Data carried by an OdataEvent.
 */
public class OdataData {

}
