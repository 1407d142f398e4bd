package com.soltevo.oci.profiler;

import java.io.IOException;
import java.util.Map;

/**
 * A destination for samples. The registry builds each store by class name with a no-argument
 * constructor, passes it its configured properties without the class-name prefix, and then adds it
 * to the profiler.
 */
public interface ProfilerStore {
    /**
     * Sets a property of the profiler data store.
     *
     * @param key
     * @param value
     */
    public void setProperty(String key, String value);

    /**
     * Store a sample.
     *
     * @param timestamp
     * @param value
     * @throws Exception
     */
    public void store(String timestamp, Object value) throws Exception;

    /**
     * Store a sample.
     *
     * @param timestamp
     * @param key
     * @param value
     * @throws Exception
     */
    public void store(long timestamp, String key, Object value) throws Exception;

    /**
     * Store a sample.
     *
     * @param timestamp
     * @param value
     * @throws Exception
     */
    public void store(long timestamp, Map<String, Object> value) throws Exception;

    /**
     * Shutdown the profiler data store.
     *
     * @throws IOException
     */
    public void shutdown() throws IOException;
}
