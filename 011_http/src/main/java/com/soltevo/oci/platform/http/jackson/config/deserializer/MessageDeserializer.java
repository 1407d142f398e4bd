/*
 * Rebuilds a Log4j ObjectMessage from JSON by reading the whole value as a tree and keeping only
 * its formattedMessage text. It is registered for ObjectMessage in ObjectMapperAccess.
 */
package com.soltevo.oci.platform.http.jackson.config.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.message.ObjectMessage;

@Provider
public class MessageDeserializer extends StdDeserializer<ObjectMessage> {

  public MessageDeserializer() {
    // This form passes null as the value class; the target type comes from the addDeserializer
    // registration.
    this(null);
  }

  public MessageDeserializer(Class<?> vc) {
    super(vc);
  }

  @Override
  public ObjectMessage deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    JsonNode node = p.getCodec().readTree(p);

    // A null tree yields a message that wraps null. Otherwise every field except formattedMessage
    // is dropped.
    if (node != null) {
      String formattedMessage = node.get("formattedMessage").asText();
      return new ObjectMessage(formattedMessage);
    } else {
      return new ObjectMessage(null);
    }
  }

}
