/*
 * Contract for a source of readings: sample returns named values, and shutdown releases its
 * resources.
 */
package com.soltevo.oci.profiler;

import java.util.Map;

public interface Sampler {
    public Map<String, Object> sample();
    public void shutdown();
}
