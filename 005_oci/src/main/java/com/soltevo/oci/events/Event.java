package com.soltevo.oci.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.soltevo.oci.events.types.EventType;

import java.text.ParseException;
import java.util.Map;

/**
 * Null fields are left out of the JSON, and unknown fields are ignored when reading.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Event<T> extends Cloneable {

   /**
    * Keys in the extensions map under which the tenant id and the event action name are stored.
    */
   public final static String TENANT_ID_EXTENSION = "tenantId";
   public final static String EVENT_ACTION_EXTENSION = "eventAction";

   /**
    * The tenant id travels inside extensions, not as its own JSON field.
    */
   @JsonIgnore
   public String getTenantId();

   public void setTenantId(String tenantId);

   public EventType getEventType();

   public void setEventType(EventType eventType);

   /**
    * The action is not written as its own field; it travels in extensions by name.
    */
   @JsonIgnore
   public EventAction getEventAction();

   public void setEventAction(EventAction eventAction);

   public String getEventTypeVersion();

   public void setEventTypeVersion(String version);

   public String getCloudEventsVersion();

   public String getEventTime();

   public void setEventTime(String timestamp) throws ParseException;

   /**
    * Epoch milliseconds taken from the event time; not written to JSON.
    */
   @JsonIgnore
   public long getEventTimeMs();

   /**
    * Returns the string value of the data field of the event. If the data field contains an object of class T
    * (see: {@link AbstractJsonDataEvent}), this method performs serialization of the object if the object has not been
    * serialized as a string.
    */
   public String getData();

   /**
    * Sets the string value of the data field of the event. If the data field contains an object of class T
    * (see: {@link AbstractJsonDataEvent}), this method will attempt to deserialize the string as an object of class
    * T.
    */
   public void setData(String data);

   /**
    * Sets the dataObject field of the event to the specified value.
    */
   public void setDataObject(T dataObject) throws Exception;

   /**
    * Returns the dataObject field of the event. If the string form of the data field is populated, this method
    * will attempt to deserialize the event as an object of class T (see: {@link AbstractJsonDataEvent}).
    * Beware that calling this method results in a deserialization attempt of the data field. This can cause
    * unexpected results in cases where the type T you are deserializing as does not accurately represent the object
    * that was serialized.
    */
   @JsonIgnore
   public T getDataObject() throws Exception;

   public String getEventID();

   public void setEventID(String id);

   public String getContentType();

   public void setContentType(String contentType);

   public String toJson() throws Exception;

   /**
    * Same document as toJson, with nested objects flattened into single-level keys.
    */
   public String toFlatJson() throws Exception;

   public String getSource();

   public void setSource(String source);

   /**
    * Extensions map strings to strings; a non-string value has to be turned into a string before
    * it is stored.
    */
   public Map<String, String> getExtensions();

   public void setExtensions(Map<String, String> extensions);

   /**
    * Extensions hold only strings; EventEnvelope stores value.toString().
    */
   @Deprecated
   public void setExtension(String key, Object value);

   public void setExtension(String key, String value);

   public String getExtension(String key);

   public Event<T> clone() throws CloneNotSupportedException;

}
