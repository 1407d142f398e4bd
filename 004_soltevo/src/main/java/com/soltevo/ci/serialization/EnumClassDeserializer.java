/*
 * Jackson deserializer for EnumClass values. For each property, createContextual resolves the
 * concrete subclass, using the element type when the property is a collection, and returns a
 * deserializer bound to that class. That deserializer turns each JSON string into an instance
 * through EnumClass.valueOf.
 */
package com.soltevo.ci.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnumClassDeserializer extends StdDeserializer<EnumClass> implements ContextualDeserializer {
    private static final long serialVersionUID = 1L;

    /**
     * Holds one deserializer per canonical class name, shared by every property of that type.
     */
    private static Map<String, JsonDeserializer<EnumClass>> enumDeserializers = new ConcurrentHashMap<>();

    /**
     * Created with no value class; Jackson swaps it for a class-bound one through
     * createContextual.
     */
    public EnumClassDeserializer() {
        this(null);
    }

    public EnumClassDeserializer(Class<EnumClass> vc) {
        super(vc);
    }

    @Override
    public EnumClass deserialize(JsonParser p, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        return EnumClass.valueOf(p.getValueAsString(), _valueClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    public JsonDeserializer<EnumClass> createContextual(DeserializationContext ctxt, BeanProperty property)
            throws JsonMappingException {

        // Without a property, as for a root value, the type is taken from the context.
        JavaType propType = property == null ? ctxt.getContextualType() : property.getType();

        // For a List<Status> property, the bound class is Status, not the list type.
        if (CollectionType.class.isAssignableFrom(propType.getClass())) {

            Class<EnumClass> paramClazz = (Class<EnumClass>) ((CollectionType) propType).getContentType().getRawClass();
            String className = paramClazz.getCanonicalName();
            return enumDeserializers.computeIfAbsent(className, c-> new EnumClassDeserializer(paramClazz));
        } else {
            Class<EnumClass> clazz = (Class<EnumClass>) propType.getRawClass();
            String className = clazz.getCanonicalName();
            return enumDeserializers.computeIfAbsent(className, c-> new EnumClassDeserializer(clazz));
        }
    }

}
