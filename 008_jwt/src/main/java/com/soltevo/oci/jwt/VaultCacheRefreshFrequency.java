/*
 * Looks up the key-set cache refresh interval, in minutes, from the central vault using the type's
 * path.
 */
package com.soltevo.oci.jwt;

import com.soltevo.oci.central.vault.CentralVaultClientAccess;
import com.soltevo.oci.central.vault.CentralVaultClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VaultCacheRefreshFrequency implements CacheRefreshFrequency {
  private static final Logger logger = LoggerFactory.getLogger(VaultCacheRefreshFrequency.class);

  private final Type type;

  public VaultCacheRefreshFrequency(Type type) {
    this.type = type;
  }

  @Override
  public int getRefreshIntervalMinutes() {
    int cacheRefreshInterval = JWTUtils.DEFAULT_CACHE_EXPIRATION_DURATION_IN_MIN;
    try {
      cacheRefreshInterval =
          CentralVaultClientAccess.getInstance()
              .getCacheExpirationDurationMinutes(type.getPath())
              .orElse(JWTUtils.DEFAULT_CACHE_EXPIRATION_DURATION_IN_MIN);
      logger.info("VaultCacheRefreshFrequency: cache refresh interval {}", cacheRefreshInterval);
    } catch (CentralVaultClientException e) {
      logger.warn("Exception retrieving cache expiration duration from central vault", e);
    }
    return cacheRefreshInterval;
  }
}
