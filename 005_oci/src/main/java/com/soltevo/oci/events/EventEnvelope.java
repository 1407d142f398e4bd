package com.soltevo.oci.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.google.common.collect.Maps;
import com.soltevo.oci.events.types.EventType;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Envelope for an event: typed metadata fields plus a string-to-string extensions map that carries
 * the tenant id, the action and the key.
 */
public abstract class EventEnvelope<T> implements Event<T> {

   public final static String CLOUD_EVENT_VERSION = "0.1";
   public final static String JSON_CONTENT_TYPE = "application/json";
   public final static String DEFAULT_SOURCE = "/com.soltevo.oci";
   public final static String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
   public final static String JSON_CONTENT_STYLE = "JsonContentStyle";
   public final static String JSON_CONTENT_STYLE_NESTED = "NESTED_JSON";
   public final static String JSON_CONTENT_STYLE_FLAT = "FLAT_JSON";

   private EventType eventType;
   private String eventTypeVersion;
   private transient String cloudEventsVersion = CLOUD_EVENT_VERSION;
   private String eventTime;
   private transient long eventTimeMs;
   private String eventID;
   private String contentType = JSON_CONTENT_TYPE;
   private String source;
   private Map<String, String> extensions = Maps.newHashMap();

   /**
    * One lock guards the creation of all cached mappers below.
    */
   private static Object mapperLock = new Object();
   /**
    * Created on first use and shared by every event class.
    */
   private static ObjectMapper writingMapper;
   private static ObjectMapper readingMapper;
   /**
    * Reading mappers keyed by event class, each with a data deserializer registered for that
    * class's data type.
    */
   private static Map<Class<?>, ObjectMapper> readingMappers = Maps.newConcurrentMap();

   public EventEnvelope() {
      eventID = UUID.randomUUID().toString();
      // Implementation-Version from the package manifest; null when the manifest gives none.
      eventTypeVersion = getClass().getPackage().getImplementationVersion();
      try {
         // Millisecond precision with a numeric zone offset such as +0000, which is the same
         // pattern setEventTime parses.
         SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT);
         // Goes through setEventTime so eventTimeMs is filled as well.
         setEventTime(formatter.format(new Date()));
      } catch (ParseException e1) {
         // Shouldn't happen since the formatting is coming from SimpleDateFormat in the first place
         throw new RuntimeException("Failed to set initial event time", e1);
      }
   }

   /**
    * Copies metadata, extensions and data from other but gives the copy a new event ID.
    */
   public EventEnvelope(Event<T> other) throws ParseException {
      eventID = UUID.randomUUID().toString();
      setEventType(other.getEventType());
      setContentType(other.getContentType());
      setEventTypeVersion(other.getEventTypeVersion());
      setEventTime(other.getEventTime());
      setSource(other.getSource());
      setExtensions(other.getExtensions());
      // Data is copied as a string; a typed subclass parses it again in its setData.
      setData(other.getData());
   }

   /**
    * Retrieve the tenantId from the extensions
    */
   @Override
   public String getTenantId() {
      try {
         return extensions.get(TENANT_ID_EXTENSION);
      } catch (ClassCastException e) {
         return null;
      }
   }

   /**
    * Set the tenantId for this event as an extension
    */
   @Override
   public void setTenantId(String tenantId) {
      extensions.put(TENANT_ID_EXTENSION, tenantId);
   }

   @Override
   public EventType getEventType() {
      return eventType;
   }

   @Override
   public void setEventType(EventType eventType) {
      this.eventType = eventType;
   }

   /**
    * Retrieve the EventAction from the extensions
    */
   @Override
   public EventAction getEventAction() {
      try {
         // valueOf throws NullPointerException when no action is stored; that case returns null.
         return EventAction.valueOf(extensions.get(EVENT_ACTION_EXTENSION));
      } catch (ClassCastException | NullPointerException e) {
         return null;
      }
   }

   /**
    * Set the EventAction for this event as an extension
    */
   @Override
   public void setEventAction(EventAction eventAction) {
      // eventAction must not be null; it is stored by name.
      this.setExtension(EVENT_ACTION_EXTENSION, eventAction.name());
   }

   @Override
   public String getEventTypeVersion() {
      return eventTypeVersion;
   }

   @Override
   public void setEventTypeVersion(String version) {
      this.eventTypeVersion = version;
   }

   @Override
   public String getCloudEventsVersion() {
      return CLOUD_EVENT_VERSION;
   }

   @Override
   public String getEventTime() {
      return eventTime;
   }

   @Override
   public void setEventTime(String timestamp) throws ParseException {
      // A new formatter on each call, since SimpleDateFormat is not thread-safe.
      SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT);
      // Parsing comes first, so an unparseable timestamp throws and leaves both eventTime and
      // eventTimeMs unchanged.
      eventTimeMs = formatter.parse(timestamp).getTime();
      this.eventTime = timestamp;
   }

   @Override
   public long getEventTimeMs() {
      return eventTimeMs;
   }

   /**
    * Gets the UUID string of the event
    */
   @Override
   public String getEventID() {
      return eventID;
   }

   /**
    * Sets the event ID. Note that this should always be set to a UUID string value
    */
   @Override
   public void setEventID(String id) {
      this.eventID = id;
   }

   /**
    * Gets the content type of the event
    */
   @Override
   public String getContentType() {
      return contentType;
   }

   @Override
   public void setContentType(String contentType) {
      this.contentType = contentType;
   }

   /**
    * Converts the event to a JSON document representation using the DataObject mapper.
    */
   @Override
   public String toJson() throws Exception {
      ObjectMapper objectMapper = getDataObjectMapperForWriting();
      return objectMapper.writeValueAsString(this);
   }

   /**
    * Converts the event to a flat JSON document representation using the DataObject mapper.
    */
   @Override
   public String toFlatJson() throws Exception {
      // Example: {"data":{"a":1}} becomes {"data.a":1}.
      return JsonFlattener.flatten(toJson());
   }

   /**
    * Returns the source field for the event. If this field is not explicitly set, we attempt
    * to create a default value based on the machine that this call is being made from
    */
   @Override
   public String getSource() {
      // The host name fallback is not stored, so the lookup runs on every call. For example, host
      // node1 gives "/node1". DEFAULT_SOURCE is used if the lookup fails.
      if (source != null) {
         return source;
      }
      try {
         return String.format("/%s", InetAddress.getLocalHost().getHostName());
      } catch (Exception e) {
         return DEFAULT_SOURCE;
      }
   }

   @Override
   public void setSource(String source) {
      this.source = source;
   }

   /**
    * Get the default object mapper for writing objects to JSON. This mapper should be used when
    * converting a data.data object or data.dataObject to/from JSON.
    */
   @JsonIgnore
   public ObjectMapper getDataObjectMapperForWriting() {
      // Double-checked under mapperLock so only one mapper is built. Nulls and null map values are
      // not written, and beans without properties do not fail.
      if (writingMapper == null) {
         synchronized (mapperLock) {
            if (writingMapper == null) {
               writingMapper = new ObjectMapper();
               writingMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
               writingMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
               writingMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            }
         }
      }
      return writingMapper;
   }

   /**
    * Create a default object mapper for reading objects from JSON. No special (de)serializers
    * are registered for the default mapper, so it should only be used when converting full
    * CloudEvents to/from JSON.
    */
   @JsonIgnore
   private static ObjectMapper createDataObjectMapperForReading() {
      ObjectMapper mapper = new ObjectMapper();
      // Unknown and ignored properties are skipped, so JSON with extra fields still reads.
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
      return mapper;
   }

   @JsonIgnore
   public static ObjectMapper getDataObjectMapperForReading() {
      if (readingMapper == null) {
         synchronized (mapperLock) {
            if (readingMapper == null) {
               readingMapper = createDataObjectMapperForReading();
            }
         }
      }
      return readingMapper;
   }

   /**
    * Get an object mapper for reading objects from JSON. When reading
    * a CloudEvent that extends {@link AbstractJsonDataEvent}, we need
    * to register a deserializer for the data.dataObject field with the exact
    * type that the data.dataObject should be deserialized to.
    * This method will determine if an {@link AbstractJsonDataEvent} needs
    * such a deserializer, and if one exists in the cache of previously
    * created mappers for that class type.
    */
   @JsonIgnore
   public static <T extends Event> ObjectMapper getDataObjectMapperForReading(Class<T> clazz) {
      /*
       * Events bound to a concrete type of AbstractJsonDataEvent get a mapper with a
       * Deserializer registered for that type, cached per event class.
       */
      if (AbstractJsonDataEvent.class.isAssignableFrom(clazz)) {
         // A first check without the lock; the check at the next lookup repeats under the lock so
         // each class gets only one mapper.
         ObjectMapper readingMapper = readingMappers.get(clazz);
         if (readingMapper == null) {
            synchronized (mapperLock) {
               readingMapper = readingMappers.get(clazz);
               if (readingMapper == null) {
                  readingMapper = createDataObjectMapperForReading();
                  JsonDataDeserializer deserializer = new JsonDataDeserializer(clazz);
                  SimpleModule module = new SimpleModule();
                  // Registered for the data type T, so every field of type T in the event is read
                  // through this deserializer.
                  module.addDeserializer(deserializer.getParamType(), deserializer);
                  readingMapper.registerModule(module);
                  readingMappers.put(clazz, readingMapper);
               }
            }
         }
         return readingMapper;
      }
      // Event classes without typed data share the default reading mapper.
      return EventEnvelope.getDataObjectMapperForReading();
   }

   /**
    * Construct an event object of the specified class from the provided JSON string.
    */
   public static <T extends Event<?>> T fromJson(String jsonString, Class<T> clazz) throws Exception {
      T event = null;
      // Null input yields null rather than an exception.
      if (jsonString != null) {
         ObjectMapper objectMapper = getDataObjectMapperForReading(clazz);
         event = objectMapper.readValue(jsonString, clazz);
      }
      return event;
   }

   /**
    * Construct an event object of the specified class from the provided flat JSON string.
    */
   public static <T extends Event<?>> T fromFlatJson(String jsonString, Class<T> clazz) throws Exception {
      T event = null;
      if (jsonString != null) {
         // Unflattening first turns dotted keys from toFlatJson back into nested objects.
         event = fromJson(JsonUnflattener.unflatten(jsonString), clazz);
      }
      return event;
   }

   /**
    * Construct an event object of class GenericJsonEvent from the provided JSON string.
    */
   public static GenericJsonEvent fromJson(String jsonString) throws Exception {
      GenericJsonEvent event = null;
      if (jsonString != null) {
         ObjectMapper objectMapper = getDataObjectMapperForReading();
         // The default mapper is enough here, because the data of GenericJsonEvent is a JsonNode.
         event = objectMapper.readValue(jsonString, GenericJsonEvent.class);
      }
      return event;
   }

   /**
    * Construct an event object of class GenericJsonEvent from the provided flat JSON string.
    */
   public static GenericJsonEvent fromFlatJson(String jsonString) throws Exception {
      GenericJsonEvent event = null;
      if (jsonString != null) {
         event = fromJson(JsonUnflattener.unflatten(jsonString));
      }
      return event;
   }

   @Override
   public Map<String, String> getExtensions() {
      return extensions;
   }

   @Deprecated
   @Override
   public void setExtension(String key, Object value) {
      // Uses value.toString(), so a null value throws NullPointerException.
      setExtension(key, value.toString());
   }

   @Override
   public void setExtensions(Map<String, String> extensions) {
      // Copies into a new map so later changes to the argument do not affect this event; a null
      // map throws.
      this.extensions = Maps.newHashMap(extensions);
   }

   @Override
   public void setExtension(String key, String value) {
      this.extensions.put(key, value);
   }

   @Override
   public String getExtension(String key) {
      return this.extensions.get(key);
   }

   @SuppressWarnings("unchecked")
   @Override
   public EventEnvelope<T> clone() throws CloneNotSupportedException {
      try {
         super.clone();
         // A JSON round trip through the runtime class, so the clone keeps the event ID and gets a
         // data object parsed anew.
         return (EventEnvelope<T>) fromJson(toJson(), (Class<Event<T>>) (Class<?>) getClass());
      } catch (Exception e) {
         // This should not happen since we're serializing/deserializing types that
         // we know should work
         throw new RuntimeException(String.format("Clone operation failed for: %s", getClass().getCanonicalName()));
      }
   }

}
