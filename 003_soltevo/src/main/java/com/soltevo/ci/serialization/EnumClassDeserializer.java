/*
 * Turns a JSON value into an EnumClass subtype by reading the token as a string and passing it,
 * with the bound value class, to EnumClass.valueOf. That call yields a declared constant or a
 * remembered new instance, or null. createContextual resolves the raw contextual type and returns
 * one deserializer per canonical class name, shared by every property of that type.
 */
package com.soltevo.ci.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Jackson first builds this from the class annotation with no value class. createContextual then
 * supplies an instance bound to the contextual value type, which deserialize needs for the lookup.
 */
public class EnumClassDeserializer extends StdDeserializer<EnumClass> implements ContextualDeserializer {
	private static final long serialVersionUID = 1L;
	/**
	 * One bound deserializer per canonical class name; computeIfAbsent creates it only on the
	 * first request for that class.
	 */
	private static Map<String, JsonDeserializer<EnumClass>> enumDeserializers = new ConcurrentHashMap<>();

	public EnumClassDeserializer() {
		this(null);
	}
	
	public EnumClassDeserializer(Class<EnumClass> vc) {
		super(vc);
	}

	@Override
	public EnumClass deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		// On the instance from the no-argument constructor _valueClass is null, so valueOf catches
		// the resulting exception and returns null.
		return EnumClass.valueOf(p.getValueAsString(), _valueClass);
	}

	@Override
	public JsonDeserializer<EnumClass> createContextual(DeserializationContext ctxt, BeanProperty property) throws JsonMappingException {
		@SuppressWarnings("unchecked")
        Class<EnumClass> clazz = (Class<EnumClass>)ctxt.getContextualType().getRawClass();
		String className = clazz.getCanonicalName();
		return enumDeserializers.computeIfAbsent(className, c -> new EnumClassDeserializer(clazz));
	}

}
