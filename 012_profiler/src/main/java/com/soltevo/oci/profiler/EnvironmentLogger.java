/*
 * Writes the local JVM's environment samples from EnvironmentSampler as one "key: value" line each
 * into env.log, in the directory returned by SystemUtil.getWildFlyLogDir().
 */
package com.soltevo.oci.profiler;

import com.soltevo.oci.common.util.SystemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnvironmentLogger {
    public void log() {
        // Called outside the try, so a RuntimeException from sampling reaches the caller instead
        // of being logged.
        Map<String, Object> samples = (new EnvironmentSampler()).sample();

        // Automatically closed when finished
        String path = SystemUtil.getWildFlyLogDir() + File.separator + "env.log";
        // FileWriter without the append flag truncates, so each call replaces the previous
        // content; write failures are logged at SEVERE.
        try (BufferedWriter output = new BufferedWriter(new FileWriter(path))) {
            for (Map.Entry<String, Object> sample : samples.entrySet()) {
                output.write(sample.getKey() + ": " + sample.getValue() + "\n");
            }
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to log environment", e);
        }
    }
}
