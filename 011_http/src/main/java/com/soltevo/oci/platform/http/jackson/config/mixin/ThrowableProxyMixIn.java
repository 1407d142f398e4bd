/*
 * Hides ThrowableProxy's throwable field from Jackson by declaring a same-named private field
 * marked @JsonIgnore.
 */
package com.soltevo.oci.platform.http.jackson.config.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Mixin for log4j's ThrowableProxy: its fields travel as they are; the proxied Throwable itself is left out, as it
 * is transient and is not rebuilt on the receiving side.
 */
public abstract class ThrowableProxyMixIn {

  /**
   * The name must match log4j's field for the mixin annotation to apply.
   */
  @JsonIgnore
  private Throwable throwable;

}
