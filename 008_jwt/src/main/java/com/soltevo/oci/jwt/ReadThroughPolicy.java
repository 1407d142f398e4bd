package com.soltevo.oci.jwt;

/**
 * read through for JWK Set
 */
public interface ReadThroughPolicy {
  /**
   * @param timestamp time of the last check in milliseconds, or null if never checked
   * @return true if should request new value.
   */
  boolean isCacheExpired(Long timestamp);

  /**
   * Update cache refresh interval for already created ReadThroughPolicy.
   */
  default void updateCacheRefreshFrequency() {}
}
