/*
 * Receives a send's result and an exception that may be null.
 */
package com.soltevo.oci.events;

import javax.annotation.Nullable;

@FunctionalInterface
public interface EventProducerCallback<R> {

   public void call(R result, @Nullable Exception e);

}
