/*
 * Builds one Jackson ObjectMapper, configured once in the constructor, and shares it through an
 * eagerly created singleton reached with getInstance() then get(). The mapper reads and writes
 * fields directly, embeds class names for non-final types, ignores unknown input properties, and
 * adds custom handling for log4j messages, levels, throwable proxies, stack trace elements and
 * Hibernate entities.
 */
package com.soltevo.oci.platform.http.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;
import com.soltevo.oci.platform.http.jackson.config.deserializer.LevelDeserializer;
import com.soltevo.oci.platform.http.jackson.config.deserializer.MessageDeserializer;
import com.soltevo.oci.platform.http.jackson.config.mixin.ExtendedStackTraceElementMixIn;
import com.soltevo.oci.platform.http.jackson.config.mixin.StackTraceElementMixin;
import com.soltevo.oci.platform.http.jackson.config.mixin.ThrowableProxyMixIn;
import com.soltevo.oci.platform.http.jackson.config.mixin.ThrowablelMixin;
import com.soltevo.oci.platform.http.jackson.config.serializer.MessageSerializer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.impl.ExtendedStackTraceElement;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.message.ObjectMessage;

public class ObjectMapperAccess {

  /**
   * Created during class initialisation, so the JVM guarantees a single instance visible to all
   * threads without locking.
   */
  private static final ObjectMapperAccess INSTANCE = new ObjectMapperAccess();

  private ObjectMapper objectMapper;

  private ObjectMapperAccess() {
    this.objectMapper = new ObjectMapper();
    // All auto-detection is switched off first and fields of any visibility are re-enabled next,
    // so private fields become the JSON properties while getters, setters and creators are not
    // auto-detected; swapping the two calls would let ALL reset the field setting.
    objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    // default typing writes type information for all non-final types as a property; read back are only
    // the project's, JDK and log4j types, throwables and arrays
    objectMapper.activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
        .allowIfSubType("com.soltevo.").allowIfSubType("java.").allowIfSubType("org.apache.logging.log4j.")
        .allowIfSubType(Throwable.class).allowIfSubTypeIsArray().build(),
        ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
    // Input with extra or ignored properties is skipped rather than rejected.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
    // excludes the cause field of Throwables
    objectMapper.addMixIn(Throwable.class, ThrowablelMixin.class);
    // maps the declaringClass field of StackTraceElement to the className property
    objectMapper.addMixIn(StackTraceElement.class, StackTraceElementMixin.class);
    // With the transient feature disabled, @Transient fields are still written; persistent
    // collections are replaced by standard Java collections.
    objectMapper.registerModule(new Hibernate5Module()
        .disable(Hibernate5Module.Feature.USE_TRANSIENT_ANNOTATION)
        .enable(Hibernate5Module.Feature.REPLACE_PERSISTENT_COLLECTIONS));
    // This module replaces field-based handling for ObjectMessage and Level.
    SimpleModule module = new SimpleModule();
    module.addSerializer(ObjectMessage.class, new MessageSerializer());
    module.addDeserializer(ObjectMessage.class, new MessageDeserializer());
    module.addDeserializer(Level.class, new LevelDeserializer());
    objectMapper.registerModule(module);
    // adding below mixins will help to change behavior of serialization and deserialization of these classes
    objectMapper.addMixIn(ExtendedStackTraceElement.class, ExtendedStackTraceElementMixIn.class);
    objectMapper.addMixIn(ThrowableProxy.class, ThrowableProxyMixIn.class);
  }

  /**
   * Returns the shared mapper itself, so reconfiguring it changes behaviour for every user.
   */
  public ObjectMapper get() {
    return objectMapper;
  }

  public static ObjectMapperAccess getInstance() {
    return INSTANCE;
  }


}
