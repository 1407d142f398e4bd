/*
 * Refresh interval that stays at the value passed to the constructor, logged at info level on
 * every read.
 */
package com.soltevo.oci.jwt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FixedCacheRefreshFrequency: a fixed refresh frequency for the cached JWT Keys
 *
 */
public class FixedCacheRefreshFrequency implements CacheRefreshFrequency {
    private final int intervalInMin;

    private static final Logger logger = LoggerFactory.getLogger(FixedCacheRefreshFrequency.class);

    /**
     * No range check: zero or negative minutes are stored and returned as given.
     */
    public FixedCacheRefreshFrequency(int intervalInMin) {
        this.intervalInMin = intervalInMin;
    }

    @Override
    public int getRefreshIntervalMinutes() {
        logger.info("FixedCacheRefreshFrequency: cache refresh interval {}", intervalInMin);
        return this.intervalInMin;
    }
}
