package com.soltevo.oci.jwt;

/**
 * Provides the cache refresh interval.
 */
@FunctionalInterface
public interface CacheRefreshFrequency {
    /**
     * provide the cache refresh interval time in minutes
     *
     * @return
     *      cache refresh interval in min
     */
    int getRefreshIntervalMinutes();
}
