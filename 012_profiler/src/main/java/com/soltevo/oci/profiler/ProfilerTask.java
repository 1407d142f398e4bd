/*
 * Timer task that, on each run, asks each sampler for its readings, merges them into one map, and
 * logs that map to the profiler under a single timestamp.
 */
package com.soltevo.oci.profiler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProfilerTask extends TimerTask {
    private final Logger logger = Logger.getLogger(getClass().getName());
    private Profiler profilerService;
    private Sampler[] profilers;

    public ProfilerTask(Profiler profilerService, Sampler[] profilers) {
        this.profilerService = profilerService;
        this.profilers = profilers;
    }

    /**
     * Collects the values of all samplers and logs them with the current time.
     */
    @Override
    public void run() {
        try {
            Map<String, Object> map = new LinkedHashMap<String, Object>();

            // The merged map is ordered by sampler, then by key within each sampler. When two
            // samplers share a key, the later value wins but keeps the first position.
            for (Sampler profiler : profilers) {
                Map<String, Object> keyToValue = profiler.sample();

                if (keyToValue != null) {
                    // sort the map and add it in.
                    Map<String, Object> sorted = new TreeMap<String, Object>(keyToValue);
                    map.putAll(sorted);
                }
            }

            profilerService.log(System.currentTimeMillis(), map);
        } catch (Exception e) {
            // Catching here keeps an exception from cancelling the Timer, but the whole tick is
            // dropped, including readings already gathered.
            logger.log(Level.SEVERE, "Failed to profile", e);
        }
    }
}
