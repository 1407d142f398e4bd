/*
 * Turns JSON back into a log4j Level. Null becomes null, a bare string is looked up by name, and
 * an object is read by its "name" and optional "intLevel". A name with no known level gives null
 * instead of a default level.
 */
package com.soltevo.oci.platform.http.jackson.config.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.apache.logging.log4j.Level;

/**
 * Reads a log4j {@link Level} back from the fields ObjectMapperAccess writes for it ({"name":…,"intLevel":…,
 * "standardLevel":…}) or from its plain name.
 */
public class LevelDeserializer extends StdDeserializer<Level> {

  /**
   * The no-argument constructor passes a null value class up to StdDeserializer.
   */
  public LevelDeserializer() {
    this(null);
  }

  public LevelDeserializer(Class<?> vc) {
    super(vc);
  }

  @Override
  public Level deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    // The whole value is read as a tree first, so text and object forms can be told apart before
    // any field is read.
    JsonNode node = p.getCodec().readTree(p);

    if (node == null || node.isNull()) {
      return null;
    } else if (node.isTextual()) {
      // With null as the default, an unknown name yields null rather than log4j's DEBUG fallback.
      return Level.toLevel(node.asText(), null);
    }
    String name = node.get("name").asText();
    JsonNode intLevel = node.get("intLevel");
    // a custom level not known in this JVM is created with its int level
    return intLevel != null ? Level.forName(name, intLevel.asInt()) : Level.toLevel(name, null);
  }

}
