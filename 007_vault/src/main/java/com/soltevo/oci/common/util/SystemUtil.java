package com.soltevo.oci.common.util;

import java.nio.file.Path;
import java.nio.file.Paths;

import com.soltevo.oci.common.vault.Vaults;

/**
 * Operating system facts and the runtime directories. Every directory follows a setting: the AU
 * runtime directory is the seldania.home system property (else the install default), the server
 * directories are the jboss.server.config.dir / jboss.server.log.dir system properties (else below
 * the runtime directory).
 */
public class SystemUtil {

    protected SystemUtil() {
    }

    public static String getOperatingSystem() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        return getOperatingSystem().startsWith("Windows");
    }

    public static boolean isLinux() {
        return getOperatingSystem().startsWith("Linux");
    }

    public static String getJavaHome() {
        return System.getProperty("java.home");
    }

    public static String getAuRuntimeDir() {
        return Vaults.RuntimeDirectory.get();
    }

    public static Path getAuVaultDir() {
        return Paths.get(getAuRuntimeDir(), "conf", "vault");
    }

    /** The AU side configuration directory. */
    public static String getCloudInsightsConfDir() {
        return Paths.get(getAuRuntimeDir(), "conf").toString();
    }

    public static String getJBossConfDir() {
        return System.getProperty("jboss.server.config.dir",
                Paths.get(getAuRuntimeDir(), "wildfly", "standalone", "configuration").toString());
    }

    /** The server side configuration directory. */
    public static String getConfDir() {
        return getJBossConfDir();
    }

    public static Path getWildflyVaultDir() {
        return Paths.get(getJBossConfDir(), "vault");
    }

    public static String getWildFlyLogDir() {
        return System.getProperty("jboss.server.log.dir",
                Paths.get(getAuRuntimeDir(), "wildfly", "standalone", "log").toString());
    }

    /** The command that restarts the application server (setting server.restart.command, split on blanks). */
    public static String[] getServerRestartCommand() {
        String defaultCommand = isWindows() ? "net stop wildfly & net start wildfly" : "systemctl restart wildfly";
        String command = System.getProperty("server.restart.command", defaultCommand);
        return isWindows() && !System.getProperties().containsKey("server.restart.command")
                ? new String[] {"cmd", "/c", command} : command.split("\\s+");
    }

    /** A remote app runs outside the application server, so it has no jboss.home.dir. */
    public static boolean isRemoteApp() {
        return System.getProperty("jboss.home.dir") == null;
    }
}
