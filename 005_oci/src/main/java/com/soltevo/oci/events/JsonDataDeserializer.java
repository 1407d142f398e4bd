/*
 * Jackson deserializer for the data field of a concrete AbstractJsonDataEvent subclass. The target
 * type comes from that subclass's generic superclass. It accepts the data either as a JSON string
 * holding encoded JSON or as an inline object, so both payload styles decode to the same T.
 */
package com.soltevo.oci.events;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

public class JsonDataDeserializer<T> extends JsonDeserializer<T> {

   private Class<T> objectClass;

   public JsonDataDeserializer(Class<AbstractJsonDataEvent<T>> clazz) {
      // This cast throws unless clazz directly extends a parameterized type.
      ParameterizedType t = (ParameterizedType) clazz.getGenericSuperclass();
      Class<T> paramType = (Class<T>) t.getActualTypeArguments()[0];
      objectClass = paramType;
   }

   public Class<T> getParamType() {
      return objectClass;
   }

   @Override
   public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      ObjectMapper mapper = EventEnvelope.getDataObjectMapperForReading();
      JsonToken token = p.getCurrentToken();
      // For a string token, the text is parsed again as JSON, so "{\"a\":1}" decodes the same as
      // {"a":1}. Arrays, numbers and other tokens fall through to the parse exception.
      if (token.name().equals(JsonToken.VALUE_STRING.name())) {
         return mapper.readValue(p.getValueAsString(), objectClass);
      } else if (token.name().equals(JsonToken.START_OBJECT.name())) {
         T object = mapper.readValue(p, objectClass);
         return object;
      }
      throw new JsonParseException(p,
            String.format("Unexpected token %s, expected %s or %s.", token.name(), JsonToken.VALUE_STRING.name(), JsonToken.START_OBJECT.name()));
   }

}
