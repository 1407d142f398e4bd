/*
 * Overrides EventEnvelope's data accessors with a plain string field, so this storage does not use
 * the type parameter T.
 */
package com.soltevo.oci.events;

/**
 * Event whose data field is held as a plain string; subclasses may give it a typed form.
 */
public abstract class AbstractEvent<T> extends EventEnvelope<T> {

   private String data;

   @Override
   public String getData() {
      return data;
   }

   @Override
   public void setData(String data) {
      this.data = data;
   }

}
