/*
 * Hands JAX-RS the shared mapper from ObjectMapperAccess, so request and response bodies use the
 * same configuration as the throwable mapper.
 */
package com.soltevo.oci.platform.http.jackson.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p> Provides a customized {@link ObjectMapper} for jackson data bind to JAX-RS. The jax rs framework needs to know the object mapper used for json serialization/deserialization.
 * Multiple resolvers of this type can be registered but depending on jax rs the class which provides the most concrete implementation of the package, type, & media will be used.
 * </p>
 */
@Provider
public class ObjectMapperContextResolver implements ContextResolver<ObjectMapper> {

  private static final Logger logger = LogManager.getLogger();
  private ObjectMapper objectMapper;

  public ObjectMapperContextResolver() {
    logger.info("JAX-RS app registering custom object mapper for jackson data bind.");
    // Only a reference is cached here; every resolver holds the same singleton mapper.
    objectMapper = ObjectMapperAccess.getInstance().get();
  }

  /**
   * The type argument is ignored, so every class gets the same mapper.
   */
  @Override
  public ObjectMapper getContext(final Class<?> type) {
    return objectMapper;
  }

}
