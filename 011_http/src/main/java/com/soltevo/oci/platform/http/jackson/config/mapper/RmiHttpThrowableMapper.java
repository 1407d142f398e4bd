/*
 * Turns any Throwable that reaches JAX-RS into a 500 response whose body is the throwable written
 * as JSON by the shared mapper, so the mixins and default typing in ObjectMapperAccess decide what
 * the client receives. The mapper first logs the class and message, and for runtime or JSON
 * processing exceptions it also logs the full stack trace. If serialization itself fails, the
 * response falls back to plain text holding that second failure's message.
 */
package com.soltevo.oci.platform.http.jackson.config.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p> Given a Throwable, it generates a Response to have the Throwable object information transferred back to the client in an HTTP response.
 * This mapper is generically defined for Throwables and it attempts to write out all the information about any Throwable.
 * </p>
 */
@Provider
public class RmiHttpThrowableMapper implements ExceptionMapper<Throwable> {

  private static final Logger logger = LogManager.getLogger();

  /**
   * Each mapper instance holds its own reference, which the test setter can replace.
   */
  private ObjectMapper objectMapper = ObjectMapperAccess.getInstance().get();

  @Override
  public Response toResponse(Throwable throwable) {
    String throwableClassName = throwable.getClass().getName();
    logger.info(() -> String.format("Throwable class [ %s ] caught by the application. Attempting to write it to response.", throwableClassName));
    logger.info(() -> String.format("Throwable class [ %s ] with message: %s", throwableClassName, throwable.getMessage()));
    // Other throwables are logged only at info level, without a stack trace.
    if (throwable instanceof RuntimeException || throwable instanceof JsonProcessingException) {
      logger.error(throwable::getMessage, throwable);
    }
    try {
      byte[] exceptionJson = objectMapper.writeValueAsBytes(throwable);
      Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionJson).type(MediaType.APPLICATION_JSON_TYPE).build();
      return response;
    } catch (Throwable t) {
      logger.error(() -> String.format("Throwable class [ %s ] could not be written to response.", throwableClassName), t);
      // String.valueOf turns a null message into the text "null" before getBytes is called.
      // getBytes uses the platform default charset.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(String.valueOf(t.getMessage()).getBytes()).type(MediaType.TEXT_PLAIN_TYPE).build();
    }
  }

  /**
   * Replaces the object mapper, for tests.
   */
  void setObjectMapperForTesting(ObjectMapper objectMapperMock) {
    this.objectMapper = objectMapperMock;
  }
}
