/*
 * A mixin that gives StackTraceElement's declaringClass field the JSON name className.
 */
package com.soltevo.oci.platform.http.jackson.config.mixin;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Mixin for StackTraceElement that maps its declaringClass field to the className property. */
public abstract class StackTraceElementMixin {

  @JsonProperty("className")
  private String declaringClass;

}
