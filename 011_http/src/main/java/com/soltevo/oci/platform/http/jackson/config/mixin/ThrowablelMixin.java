/*
 * A mixin whose ignored field keeps Throwable's cause out of JSON, so nested causes are neither
 * written nor read.
 */
package com.soltevo.oci.platform.http.jackson.config.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** Mixin for Throwable objects that excludes their {@link #cause} from serialization/deserialization. */
public abstract class ThrowablelMixin {

  @JsonIgnore
  private Throwable cause;

}
