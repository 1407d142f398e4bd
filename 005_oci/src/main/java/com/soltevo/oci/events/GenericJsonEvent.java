package com.soltevo.oci.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

/**
 * GenericJsonEvent differs from the typical {@link AbstractJsonDataEvent}, in that
 * it does not enforce nesting of the data.dataObject field. Instead, the generic
 * JSON event stores the data.dataObject as a JSONNode unless otherwise specified.
 * When writing the GenericJsonEvent to JSON, the data.dataObject field is written
 * exactly as it was first provided (as a string or object)
 */
public class GenericJsonEvent extends AbstractJsonDataEvent<JsonNode> {

   /**
    * Converts the stored JsonNode to clazz. A string node is treated as embedded JSON text unless
    * a String is requested.
    */
   public <T> T getDataObject(Class<T> clazz) throws Exception {
      JsonNode dataObject = super.getDataObject();
      if (dataObject == null) {
         return null;
      }
      if (String.class.isAssignableFrom(clazz)) {
         // A string node gives its text value. Any other node is rendered as JSON text, e.g. the
         // node {"a":1} gives the string {"a":1}.
         if (JsonNodeType.STRING.equals(dataObject.getNodeType())) {
            return getDataObjectMapperForReading().treeToValue(dataObject, clazz);
         } else {
            return (T) getDataObjectMapperForWriting().writeValueAsString(dataObject);
         }
      } else {
         if (JsonNodeType.STRING.equals(dataObject.getNodeType())) {
            // A string node holding JSON text is parsed again into clazz.
            return getDataObjectMapperForReading().readValue(dataObject.asText(), clazz);
         } else {
            return getDataObjectMapperForReading().treeToValue(super.getDataObject(), clazz);
         }
      }
   }

}
