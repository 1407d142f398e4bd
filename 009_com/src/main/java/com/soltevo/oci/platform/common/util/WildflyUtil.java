/*
 * Ends or restarts the running server process from inside it. On Linux it sends the default kill
 * signal to the JVM's own process id. Elsewhere it starts the command from
 * SystemUtil.getServerRestartCommand in the WildFly log directory. An IOException from launching
 * either command is swallowed, so callers get no sign that nothing happened.
 */
package com.soltevo.oci.platform.common.util;

import com.soltevo.oci.common.util.SystemUtil;
import com.seldania.commons.util.CollectionPrinter;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WildflyUtil {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Provides a way to request a self restart of wildFly from within wildFly server
     */
    public static void shutdown() {
        if (SystemUtil.isLinux()) {
            logger.info("Shutting down wildfly ...");
            String command = "kill " + getProcessId();
            logger.info("Invoking command - " + command);

            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException ex) {
                // ignore
            }
        } else {
            logger.info("Restarting wildfly ...");

            try {
                String[] command = SystemUtil.getServerRestartCommand();
                logger.info("Invoking command - " + CollectionPrinter.STRING_DISPLAY.toStringNoSort(Arrays.asList(command)));

                new ProcessBuilder(command).directory(new File(SystemUtil.getWildFlyLogDir())).start();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Takes the part of the runtime MXBean name before '@', so "4321@host" gives "4321"; if there
     * is no '@' or it is the first character, the whole name is returned.
     */
    private static String getProcessId() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int index = name.indexOf("@");
        if (index <= 0) {
            return name;
        } else {
            return name.substring(0, index);
        }
    }
}
