/*
 * Decides when a cached value is stale by comparing the minutes elapsed since the last check with
 * an interval. The interval is read from a CacheRefreshFrequency at construction and again only
 * when updateCacheRefreshFrequency is called.
 */
package com.soltevo.oci.jwt;

import java.time.Clock;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadThroughPolicyImpl implements ReadThroughPolicy {
  private int intervalInMin;
  private final CacheRefreshFrequency cacheRefreshFrequency;
  private static final Logger logger = LoggerFactory.getLogger(ReadThroughPolicyImpl.class);

  public ReadThroughPolicyImpl(int interval) {
    this.intervalInMin = interval;
    // Keeps a frequency source so that updateCacheRefreshFrequency also works for fixed intervals.
    this.cacheRefreshFrequency = new FixedCacheRefreshFrequency(interval);
  }

  public ReadThroughPolicyImpl(CacheRefreshFrequency cacheRefreshFrequencyProvider) {
    this.cacheRefreshFrequency = cacheRefreshFrequencyProvider;
    this.intervalInMin = cacheRefreshFrequencyProvider.getRefreshIntervalMinutes();
  }

  @Override
  public boolean isCacheExpired(Long lastChecked) {
    return isTimeToVisitVault(lastChecked);
  }

  @Override
  public void updateCacheRefreshFrequency() {
    this.intervalInMin = cacheRefreshFrequency.getRefreshIntervalMinutes();
    logger.info("Updated Cache refresh interval to {} minutes", this.intervalInMin);
  }

  private boolean isTimeToVisitVault(Long lastChecked) {
    long currentTime = Clock.systemUTC().millis();
    // A null timestamp always expires. Both times are truncated to whole minutes before
    // subtracting, so a check at 10:00:59 and one at 10:01:00 count as one minute apart. An
    // interval of zero or less expires on every call.
    return lastChecked == null
        || (TimeUnit.MILLISECONDS.toMinutes(currentTime) - TimeUnit.MILLISECONDS.toMinutes(lastChecked)) >= intervalInMin;
  }

  @Override
  public int hashCode() {
    // Only the current interval counts for hashing and equality, so two policies backed by
    // different frequency sources are equal while their intervals match.
    return new HashCodeBuilder(17, 31) // two prime numbers
        .append(intervalInMin).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ReadThroughPolicyImpl)) {
      return false;
    }
    if (obj == this) {
      return true;
    }

    ReadThroughPolicyImpl readThroughImplementer = (ReadThroughPolicyImpl) obj;
    return new EqualsBuilder()
        .append(intervalInMin, readThroughImplementer.intervalInMin).isEquals();
  }
}
