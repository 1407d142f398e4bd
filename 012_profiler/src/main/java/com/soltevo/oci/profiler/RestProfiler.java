/*
 * Profiler that records readings of two samplers around every keyed event: one CpuMemorySampler,
 * and one external process sampler with the keys server-cpu and server-memory. Each event logged
 * with a timestamp is preceded and followed by a full set of sampler readings under that same
 * timestamp.
 */
package com.soltevo.oci.profiler;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class RestProfiler extends BaseProfiler {
    private List<Sampler> samplers = new LinkedList<>();

    public RestProfiler() {
        samplers.add(new CpuMemorySampler());
        samplers.add(new ExtProcCpuMemoryUsageSampler(new String[] { "server-cpu",
                "server-memory" }, "SANscreenServer64"));
    }

    @Override
    public void log(long timestamp, String key, Object value) {
        if (!isEnabled()) {
            return;
        }

        // Sampling before and after brackets the event with two sets of readings at the same
        // timestamp. The event-only log(String, Object) is not overridden and takes no readings.
        logSamplers(timestamp);
        super.log(timestamp, key, value);
        logSamplers(timestamp);
    }

    @Override
    public void log(long timestamp, Map<String, Object> keyToValue) {
        if (!isEnabled()) {
            return;
        }

        if (keyToValue == null) {
            logger.log(Level.SEVERE, "Profiler cannot store null values");
            return;
        }

        logSamplers(timestamp);
        super.log(timestamp, keyToValue);
        logSamplers(timestamp);
    }

    private void logSamplers(long timestamp) {
        for (Sampler sampler : samplers) {
            // A sampler that throws is logged and skipped, so the other samplers and the event are
            // still logged; a null map adds nothing.
            try {
                Map<String, Object> keyToValue = sampler.sample();

                if (keyToValue == null) {
                    continue;
                }

                for (Map.Entry<String, Object> entry : keyToValue.entrySet()) {
                    super.log(timestamp, entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to sample " + sampler.getClass().getName() + ": "
                        + e.getMessage());
            }
        }
    }
}
