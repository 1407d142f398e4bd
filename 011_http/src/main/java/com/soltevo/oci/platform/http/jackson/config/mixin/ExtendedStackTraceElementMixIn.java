/*
 * Controls how Jackson maps log4j's ExtendedStackTraceElement. The two private nested fields are
 * hidden, the ten getters write flat properties, and the annotated constructor reads them back by
 * the same property names. The mixin is never instantiated: Jackson only copies its annotations
 * onto the target class, so the empty constructor body and the abstract getters only carry
 * metadata. A property renamed on one side must be renamed on the other, or reading fails to fill
 * that constructor argument.
 */
package com.soltevo.oci.platform.http.jackson.config.mixin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.logging.log4j.core.impl.ExtendedClassInfo;

/**
 * Mixin for log4j's ExtendedStackTraceElement: writes it flat through its getters instead of its two nested objects
 * and reads it back through its 10-argument constructor.
 */
public abstract class ExtendedStackTraceElementMixIn {

  /**
   * Ignored so the nested class-info object is not written next to the flat "location" and
   * "version" properties that carry the same data.
   */
  @JsonIgnore
  private ExtendedClassInfo extraClassInfo;

  /**
   * Ignored so the wrapped StackTraceElement is not written. Its class, method, file and line
   * already travel as flat properties.
   */
  @JsonIgnore
  private StackTraceElement stackTraceElement;

  @JsonCreator
  public ExtendedStackTraceElementMixIn(
      @JsonProperty("classLoaderName") final String classLoaderName,
      @JsonProperty("moduleName") final String moduleName,
      @JsonProperty("moduleVersion") final String moduleVersion,
      @JsonProperty("className") final String declaringClass,
      @JsonProperty("methodName") final String methodName,
      @JsonProperty("fileName") final String fileName,
      @JsonProperty("lineNumber") final int lineNumber,
      @JsonProperty("exact") final boolean exact,
      @JsonProperty("location") final String location,
      @JsonProperty("version") final String version) {
  }

  @JsonProperty("classLoaderName")
  public abstract String getClassLoaderName();

  @JsonProperty("moduleName")
  public abstract String getModuleName();

  @JsonProperty("moduleVersion")
  public abstract String getModuleVersion();

  @JsonProperty("className")
  public abstract String getClassName();

  @JsonProperty("methodName")
  public abstract String getMethodName();

  @JsonProperty("fileName")
  public abstract String getFileName();

  @JsonProperty("lineNumber")
  public abstract int getLineNumber();

  /**
   * Named "exact" to match the constructor parameter, even though the getter has no "is" prefix.
   */
  @JsonProperty("exact")
  public abstract boolean getExact();

  @JsonProperty("location")
  public abstract String getLocation();

  @JsonProperty("version")
  public abstract String getVersion();

}
