/*
 * Builds the acquisition unit's directories from the inherited runtime directory. It also runs
 * external commands, collecting their output on reader threads while the caller waits with a
 * timeout.
 */
package com.seldania.sanscreen.acquisition.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operating system facts and directories of the acquisition unit. The directories come from the
 * common SystemUtil and follow the seldania.home setting.
 */
public class SystemUtil extends com.soltevo.oci.common.util.SystemUtil {

    private static final Logger logger = LogManager.getLogger(SystemUtil.class);

    private SystemUtil() {
    }

    /** An emulation unit is set up with -Dseldania.emu=true. */
    public static boolean isEmu() {
        // True only when the property equals "true", ignoring case; an absent property gives
        // false.
        return Boolean.getBoolean("seldania.emu");
    }

    public static Path getVaultBackupDir() {
        return Paths.get(getAuRuntimeDir(), "backup", "vault");
    }

    /** The tool's own scratch directory under the runtime directory. */
    public static Path getTmpDir() {
        return Paths.get(getAuRuntimeDir(), "tmp");
    }

    public static String getCloudInsightHome() {
        return getAuRuntimeDir();
    }

    public static String getCloudInsightJavaHome() {
        return getJavaHome();
    }

    /**
     * Runs the command without a shell and returns its standard output lines. A command that
     * cannot start, fails to finish in time or is interrupted yields the lines read so far.
     */
    public static List<String> executeCommand(long timeoutMillis, String... cmd) {
        // Synchronized because a reader thread appends while the caller may copy the list after a
        // timeout.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        Process process;
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(false).start();
        } catch (Exception e) {
            logger.error("Unable to execute command " + Arrays.toString(cmd), e);
            return lines;
        }
        try {
            Thread outReader = readLines(process.getInputStream(), lines);
            // Standard error is read and thrown away so a command writing much to it cannot stall
            // on a full pipe.
            Thread errReader = readLines(process.getErrorStream(), null);
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                logger.error("Timeout waiting for command {}", Arrays.toString(cmd));
                process.destroyForcibly();
                // The lines read so far are returned as a copy, since the reader may still append.
                return new ArrayList<>(lines);
            }
            // Once the process has exited, the joins wait until its remaining output is read.
            outReader.join();
            errReader.join();
        } catch (InterruptedException e) {
            // The interrupt flag is kept for the caller, and the process is killed rather than
            // left running.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        } catch (Exception e) {
            logger.error("Failed to read output from command " + Arrays.toString(cmd), e);
        }
        return new ArrayList<>(lines);
    }

    private static Thread readLines(InputStream in, List<String> sink) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (sink != null) {
                        sink.add(line);
                    }
                }
            } catch (IOException e) {
                logger.debug("Stopped reading command output", e);
            }
        }, "command-output-reader");
        // Daemon readers do not keep the JVM alive when a reader is still blocked after a timeout.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
