/*
 * Measures CPU and memory use of a named external process by running a system command for each
 * sample and parsing its text output. sample() uses typeperf on any host that is not Linux and ps
 * on Linux, and puts the two numbers under the two keys given to the constructor. Each run starts
 * the child with Runtime.exec and drains its stdout and stderr through InputStreamHelper on this
 * instance's pool threads. It waits for the child to exit, then for both readers, and only then
 * parses. A failed run or parse gives -1 for both values, and a Windows output too short to parse
 * gives an empty map.
 */
package com.soltevo.oci.profiler;

import com.soltevo.oci.common.util.SystemUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtProcCpuMemoryUsageSampler implements Sampler {
    /**
     * Each instance has its own pool. Its threads drain the child's stdout and
     * stderr so the child is not stuck on a full pipe while waitFor blocks.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Returned, as this same array each time, when running or parsing a command throws; its -1
     * values then appear under both keys.
     */
    private final double[] ERROR_SAMPLE = new double[] {-1, -1};

    private String processName;
    /**
     * Index 0 is the key for the CPU value and index 1 the key for the memory value; sample()
     * reads both indexes, so the array needs at least two entries.
     */
    private String[] profilerDataName;

    public ExtProcCpuMemoryUsageSampler(final String[] profilerDataName,
            final String processName) {
        this.processName = processName;
        this.profilerDataName = profilerDataName;
    }

    /**
     * Cleans up keep alive threads
     */
    @Override
    public void shutdown() {
        // The pool belongs to this instance only. Any later submit on it is rejected,
        // and that exception makes the next sample of this instance return ERROR_SAMPLE.
        pool.shutdownNow();
    }

    @Override
    protected void finalize() {
        // Runs shutdown when the instance is collected; calling shutdownNow again on a pool that
        // is already stopped has no further effect.
        shutdown();
    }

    @Override
    public Map<String, Object> sample() {
        double[] cpuUsage;
        // Any host that is not Linux takes the typeperf path.
        if (!SystemUtil.isLinux()) {
            cpuUsage = getWindowsUsage();
        } else {
            cpuUsage = getLinuxUsage();
        }

        Map<String, Object> profileData = new TreeMap<>();
        // Only the Windows path returns null, when its output has fewer than five comma-separated
        // fields; the map is then empty rather than holding -1 values.
        if (cpuUsage != null) {
            profileData.put(profilerDataName[0], cpuUsage[0]);
            profileData.put(profilerDataName[1], cpuUsage[1]);
        }
        return profileData;
    }

    private double[] getWindowsUsage() {
        Process process = null;
        // Asks typeperf for a single sample (-sc 1) of two counters of the named process: percent
        // processor time and working set, the latter in bytes.
        String command = "typeperf -sc 1 \"\\Process("+ processName + ")\\% processor time\"  \"\\Process(" + processName + ")\\working set\"";
        String output = null;

        try {
            process = Runtime.getRuntime().exec(command, null, null);
            InputStreamHelper inputHelper = new InputStreamHelper(process.getInputStream());
            InputStreamHelper errorHelper = new InputStreamHelper(process.getErrorStream());
            Future<?> inputDone = pool.submit(inputHelper);
            Future<?> errorDone = pool.submit(errorHelper);
            // The child is awaited first, then both readers; the get calls make sure both streams
            // were read to the end and that the StringBuilder contents are visible here before
            // result is used.
            process.waitFor();
            inputDone.get();
            errorDone.get();

            if (errorHelper.result.length() != 0) {
                logger.log(Level.SEVERE, "Failed to execute " + command + ":\n" + errorHelper.result.toString());
            }

            output = inputHelper.result.toString();

            // The output of the command typeperf is something similar to this
            // "(PDH-CSV 4.0)","\\HOSTNAME\Process(_Total)\% Processor Time","\\HOSTNAME\Process(_Total)\working set"
            // "10/24/2012 09:28:28.234","0.000000","5873426432"
            String[] tempStrArray = output.split(",");
            // The header row and the data row are joined by a line break, so splitting the whole
            // output on commas gives: [0] and [1] header fields, [2] the last header field plus
            // the timestamp, [3] the quoted CPU value, and [4] the quoted working set followed by
            // a line break and any later text. For a data row ending "0.000000","5873426432", [3]
            // gives 0.0 and [4] gives 5873426432 once the quotes are removed.
            if (tempStrArray.length >= 5) {
                String cpuUsageStr = tempStrArray[3];
                // Keeps only the token before the first whitespace, which cuts off the line break
                // and anything typeperf writes after the data row.
                String memUsageStr = tempStrArray[4].split("\\s")[0];
                double cpuUsage = Double.parseDouble(cpuUsageStr.replace("\"", ""));
                double memUsage = Double.parseDouble(memUsageStr.replace("\"", ""));
                return new double[] { cpuUsage, memUsage };
            } else {
                // Output with fewer than five fields is logged as a warning and yields null
                // instead of ERROR_SAMPLE.
                logger.warning("Command: " + command);
                logger.warning("Output:  " + output);
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to run:\n" + command + "\nOutput:\n" + output, e);
            return ERROR_SAMPLE;
        } finally {
            // The process is destroyed on every path, including when waitFor, a reader or the
            // parsing throws.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to destroy process: " + command, e);
                }
            }
        }
    }

    private double[] getLinuxUsage() {
        Process process = null;
        // Lists each running process whose command name equals processName, with two columns:
        // percent CPU and percent memory. Unlike the Windows path, the memory value here is a
        // percentage, not bytes.
        String command = "ps -C " + processName + " -o %cpu,%mem";

        try {
            process = Runtime.getRuntime().exec(command, null, null);
            InputStreamHelper inputHelper = new InputStreamHelper(process.getInputStream());
            InputStreamHelper errorHelper = new InputStreamHelper(process.getErrorStream());
            Future<?> inputDone = pool.submit(inputHelper);
            Future<?> errorDone = pool.submit(errorHelper);
            process.waitFor();
            inputDone.get();
            errorDone.get();

            if (errorHelper.result.length() != 0) {
                logger.log(Level.SEVERE, "Failed to execute " + command + ":\n"
                        + errorHelper.result.toString());
            }

            String output = inputHelper.result.toString();
            // Splits on System.lineSeparator because InputStreamHelper appends that separator
            // after every line it reads, whatever line ending the child wrote.
            String[] lines = output.split(System.lineSeparator());
            // ps separates its columns with spaces
            String[] values = lines[1].trim().split("\\s+");
            double cpuUsage = Double.parseDouble(values[0].trim());
            double memUsage = Double.parseDouble(values[1].trim());
            return new double[] { cpuUsage, memUsage };
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return ERROR_SAMPLE;
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to destroy process: " + command, e);
                }
            }
        }
    }

    /**
     * Reads one child stream line by line into result. It extends Thread but is only handed to the
     * pool as a Runnable, so its run executes on a pool thread. Read result only after the
     * matching Future has completed.
     */
    class InputStreamHelper extends Thread {
        private final StringBuilder result = new StringBuilder();
        private final InputStream inputStream;

        InputStreamHelper(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            BufferedReader r = null;

            try {
                r = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = r.readLine()) != null) {
                    result.append(line);
                    result.append(System.lineSeparator());
                }
            } catch (Exception e) {
                // A read failure is logged, and whatever was collected so far stays in result for
                // parsing.
                logger.log(Level.SEVERE, "Failed to read process stream", e);
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    public static void main(String args[]) {
        // Samples the process mysqld once under the keys mysql-cpu and mysql-memory; the returned
        // map is not used, so only logged messages show the outcome.
        ExtProcCpuMemoryUsageSampler extSampler = new ExtProcCpuMemoryUsageSampler(
                new String[] { "mysql-cpu", "mysql-memory" }, "mysqld");

        extSampler.sample();
    }
}
