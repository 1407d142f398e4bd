package com.soltevo.oci.metadata.interfaces.cache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;

import java.io.IOException;

/**
 * Class holding the state of the SearchMetaDataRegistry. Currently, only the max lastModifiedTime is tracked.
 */
public class SearchMetaDataRegistryState {
  private String tenantId;
  private long lastModifiedAnnotationTime;

  /**
   * Shared by all instances and built on first use; volatile so the double-checked lock in
   * getObjectMapper publishes the reference across threads.
   */
  private static volatile ObjectMapper objectMapper = null;

  /**
   * Empty constructor for Jackson. DO NOT DELETE.
   */
  public SearchMetaDataRegistryState() {
  }

  public SearchMetaDataRegistryState(String tenantId, long lastModifiedAnnotationTime) {
    this.tenantId = tenantId;
    this.lastModifiedAnnotationTime = lastModifiedAnnotationTime;
  }

  public String getTenantId() {
    return tenantId;
  }

  public long getLastModifiedAnnotationTime() {
    return lastModifiedAnnotationTime;
  }

  public void setLastModifiedAnnotationTime(long lastModifiedAnnotationTime) {
    this.lastModifiedAnnotationTime = lastModifiedAnnotationTime;
  }

  /**
   * Method to decode a JSON String representation of an instance of the object.
   *
   * @param jsonString the jsonString to decode
   * @return an instance of the class
   * @throws IOException thrown by Jackson mapper
   */
  public static SearchMetaDataRegistryState fromJsonString(String jsonString) throws IOException {
    ObjectMapper mapper = getObjectMapper();
    return mapper.readValue(jsonString, SearchMetaDataRegistryState.class);
  }

  /**
   * Method to encode the object in a JSON String representation.
   *
   * @return a json encoded string
   * @throws IOException thrown by Jackson mapper
   */
  public String toJsonString() throws IOException {
    ObjectMapper mapper = getObjectMapper();
    return mapper.writeValueAsString(this);
  }

  /**
   * Lazily builds the single mapper. Field visibility ANY lets Jackson read and write the private
   * fields directly, so tenantId round-trips even though it has no setter.
   */
  private static ObjectMapper getObjectMapper() {
    if (objectMapper == null) {
      synchronized (SearchMetaDataRegistryState.class) {
        if (objectMapper == null) {
          objectMapper = new ObjectMapper();
          // A null tenantId is left out of the JSON instead of written as null.
          objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
          objectMapper.setVisibility(VisibilityChecker.Std.defaultInstance().withFieldVisibility(JsonAutoDetect.Visibility.ANY));
          objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
          // Unknown or ignored properties in the input are skipped rather than failing the decode.
          objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
          objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        }
      }
    }
    return objectMapper;
  }

  @Override
  public String toString() {
    return "SearchMetaDataRegistryState{" +
            "tenantId='" + tenantId + '\'' +
            ", lastModifiedAnnotationTime=" + lastModifiedAnnotationTime +
            '}';
  }
}
