/*
 * Contract for an event profiler: register data stores and enabled keys, log values with or
 * without an explicit timestamp, and shut it down.
 */
package com.soltevo.oci.profiler;

import java.util.Map;
import java.util.Set;

public interface Profiler {
    public void addStore(ProfilerStore dataStore);

    public void enableKeys(Set<String> keys);

    public void shutdown();

    public boolean isEnabled();

    public void log(String event, Object value);

    public void log(long timestamp, String key, Object value);

    public void log(long timestamp, Map<String, Object> keyToValue);
}
