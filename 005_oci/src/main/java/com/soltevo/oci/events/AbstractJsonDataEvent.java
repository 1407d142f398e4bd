/*
 * Keeps an event's data field as a typed object of type T and converts it to and from the parent's
 * string form with JSON. T is read by reflection from the concrete subclass's generic superclass.
 */
package com.soltevo.oci.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.ParameterizedType;

public abstract class AbstractJsonDataEvent<T> extends AbstractEvent<T> {

   @JsonProperty("data")
   private T dataObject = null;

   @JsonIgnore
   private transient Class<T> dataObjectClass = null;

   @JsonIgnore
   public Class<T> getDataObjectClass() {
      if (dataObjectClass == null) {
         // The cast only succeeds when the runtime class directly extends a parameterized type. A
         // subclass of a concrete subclass, whose superclass is a plain class, makes it throw.
         ParameterizedType t = (ParameterizedType) getClass().getGenericSuperclass();
         dataObjectClass = (Class<T>) t.getActualTypeArguments()[0];
      }
      return dataObjectClass;
   }

   @JsonProperty("data")
   @Override
   public void setDataObject(T dataObject) throws Exception {
      this.dataObject = dataObject;
   }

   @Override
   @JsonIgnore
   public String getData() {
      // With no object held, this falls back to the parent's string. A serialization failure
      // returns null instead of throwing.
      if (dataObject == null) {
         return super.getData();
      }
      try {
         ObjectMapper mapper = getDataObjectMapperForWriting();
         return mapper.writeValueAsString(dataObject);
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   @JsonIgnore
   public void setData(String data) {
      try {
         ObjectMapper mapper = getDataObjectMapperForReading();
         this.dataObject = mapper.readValue(data, getDataObjectClass());
      } catch (Exception e) {
         this.dataObject = null;
         super.setData(data);
      }
   }

   @JsonProperty("data")
   @JsonIgnore
   @Override
   public T getDataObject() throws Exception {
      // The object is parsed again on every call and is not cached in the field.
      if (dataObject == null) {
         ObjectMapper mapper = getDataObjectMapperForReading();
         String data = getData();
         if (data == null) {
            return null;
         }
         return mapper.readValue(data, getDataObjectClass());
      }
      return dataObject;
   }

}
