/*
 * Checked exception with an optional cause, so consumers can wrap lower-level failures or report
 * plain messages.
 */
package com.soltevo.oci.events;

/**
 * Thrown by a consumer that fails to process an event.
 */
public class EventProcessingException extends Exception {

   public EventProcessingException(String message) {
      super(message);
   }

   public EventProcessingException(String message, Throwable cause) {
      super(message, cause);
   }

}
