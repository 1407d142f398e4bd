/*
 * Gives an event a key, stored as the "key" extension. The key therefore travels inside the
 * extensions map when serialized rather than as a field of its own.
 */
package com.soltevo.oci.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public interface KeyedEvent<T> extends Event<T> {

   public final static String KEY_EXTENSION = "key";

   @JsonIgnore
   public default String getKey() {
      try {
         return getExtension(KEY_EXTENSION);
      } catch (ClassCastException e) {
         return null;
      }
   }

   public default void setKey(String key) {
      setExtension(KEY_EXTENSION, key);
   }

}
