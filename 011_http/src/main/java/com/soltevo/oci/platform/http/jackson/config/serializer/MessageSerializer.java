/*
 * Writes a log4j ObjectMessage as an object with the single property "formattedMessage". The plain
 * and the polymorphic write paths share writeFields. The wrapped object and any parameters are not
 * written, so only the formatted text reaches the receiver.
 */
package com.soltevo.oci.platform.http.jackson.config.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.apache.logging.log4j.message.ObjectMessage;

/**
 * Writes a log4j {@link ObjectMessage} as {"formattedMessage": …}, the form MessageDeserializer reads.
 */
public class MessageSerializer extends StdSerializer<ObjectMessage> {

  /**
   * Passes a null handled type up to StdSerializer, as the no-argument form.
   */
  public MessageSerializer() {
    this(null);
  }

  public MessageSerializer(Class<ObjectMessage> t) {
    super(t);
  }

  @Override
  public void serialize(ObjectMessage value, JsonGenerator gen, SerializerProvider provider) throws IOException {
    // Opens and closes the object itself; writeFields writes only the property.
    gen.writeStartObject();
    writeFields(value, gen);
    gen.writeEndObject();
  }

  @Override
  public void serializeWithType(ObjectMessage value, JsonGenerator gen, SerializerProvider provider, TypeSerializer typeSer)
      throws IOException {
    // With type info, the type serializer opens the object (START_OBJECT shape) and may add the
    // type id inside it. writeTypeSuffix then closes it, so the start and end must not also be
    // written here.
    WritableTypeId typeId = typeSer.writeTypePrefix(gen, typeSer.typeId(value, JsonToken.START_OBJECT));
    writeFields(value, gen);
    typeSer.writeTypeSuffix(gen, typeId);
  }

  /**
   * getFormattedMessage renders the wrapped object as text, so the receiver gets a string, not the
   * object's fields.
   */
  private void writeFields(ObjectMessage value, JsonGenerator gen) throws IOException {
    gen.writeStringField("formattedMessage", value.getFormattedMessage());
  }

}
