/*
 * Records what a profiler passes to its stores for assertions: key rows as text in rows, and map
 * calls in maps.
 */
package com.soltevo.oci.profiler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test store that keeps every stored value as "timestamp key=value" (maps as "timestamp {..}"). */
public class RecordingStore implements ProfilerStore {
    /**
     * Copy-on-write lists let tests read while a profiler thread writes.
     */
    final List<String> rows = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> maps = new CopyOnWriteArrayList<>();
    volatile boolean shutdown;

    public void setProperty(String key, String value) {
    }

    public void store(String key, Object value) {
        rows.add(key + "=" + value);
    }

    public void store(long timestamp, String key, Object value) {
        rows.add(timestamp + " " + key + "=" + value);
    }

    /**
     * The map is kept as passed, and its timestamp is dropped.
     */
    public void store(long timestamp, Map<String, Object> value) {
        maps.add(value);
    }

    public void shutdown() {
        shutdown = true;
    }
}
