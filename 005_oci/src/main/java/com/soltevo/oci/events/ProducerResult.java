/*
 * Marker type for whatever a producer's send returns.
 */
package com.soltevo.oci.events;

public interface ProducerResult {

}
