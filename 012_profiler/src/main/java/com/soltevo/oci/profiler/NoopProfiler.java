/*
 * Profiler that accepts every call and does nothing: stores, keys and logged values are dropped,
 * and isEnabled always returns false. ProfilerRegistry falls back to it when loading or setting a
 * profiler leaves none in place.
 */
package com.soltevo.oci.profiler;

import java.util.Map;
import java.util.Set;

public class NoopProfiler implements Profiler {
    @Override
    public void addStore(ProfilerStore dataStore) {
    }

    @Override
    public void enableKeys(Set<String> keys) {
    }

    @Override
    public void log(String event, Object value) {
    }

    @Override
    public void log(long timestamp, String key, Object value) {
    }

    @Override
    public void log(long timestamp, Map<String, Object> keyToValue) {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
