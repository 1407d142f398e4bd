/*
 * Command-line helpers that run vault operations through a NodeHandler and report the outcome on
 * standard output. The backup, restore, reset and upgrade methods catch any exception, log it,
 * print a failure message where they report at all, and return false. Callers can pass that
 * boolean to exit(boolean), which turns true into status 0 and false into 1. listVault and
 * copyEntriesFromOldVault work on Vault objects directly. auLogin turns a CommonUtils login status
 * into a printed message and a boolean.
 */
package com.soltevo.oci.security.tool.cmdline;

import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.common.vault.VaultFactory;
import com.soltevo.oci.security.tool.CommonUtils;
import com.soltevo.oci.security.tool.handlers.NodeHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.cli.CommandLine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {

    private static final Logger logger = LogManager.getLogger();

    private Utils() {
    }

    /**
     * Opens the vault in the given directory through VaultFactory and prints the key count between
     * blank lines, then one key per line.
     */
    static void listVault(Path vaultDir) {
        Vault vault = VaultFactory.getVault(vaultDir);
        Set<String> keys = vault.listKeys();

        String lineSeparator = System.getProperty("line.separator");
        System.out.println(lineSeparator + keys.size() + " keys found!" + lineSeparator);
        keys.forEach(System.out::println);
        System.out.println();
    }

    /**
     * Option 'b' names the target backup directory. It is passed to CommonUtils.backupVault along
     * with the handler's vault directory, backup root and file prefix.
     */
    public static boolean backupVault(CommandLine commandLine, NodeHandler nodeHandler) {
        String backupDir = commandLine.getOptionValue('b');
        try {
            CommonUtils.backupVault(nodeHandler.getVaultDir(), nodeHandler.getBackupRootDir(), backupDir, nodeHandler.getBackupPrefix());
            System.out.println("Vault backup was successful!");
            return true;
        } catch (Exception e) {
            logger.error("Error while backing up vault", e);
            System.out.println("Vault backup failed!");
            return false;
        }
    }

    /**
     * Option "ub" is a full target file path, not a directory. The backup is first written into
     * that file's parent directory under the handler's own naming, then moved onto the requested
     * name, replacing any file already there. Unlike backupVault, nothing is printed; a failure is
     * only logged.
     */
    public static boolean installerBackupVault(CommandLine commandLine, NodeHandler nodeHandler) {
        String backupFile = commandLine.getOptionValue("ub");
        Path backupFilePath = Paths.get(backupFile);
        Path backupDir = backupFilePath.getParent();
        try {
            Path sourceBackupFilePath = CommonUtils.backupVault(nodeHandler.getVaultDir(), nodeHandler.getBackupRootDir(), backupDir.toFile().getAbsolutePath(), nodeHandler.getBackupPrefix());
            Files.move(sourceBackupFilePath, backupFilePath, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }


    /**
     * Reads each key of the old vault except those starting with "KM_" and stores its value under
     * the same key in the new vault.
     */
    public static void copyEntriesFromOldVault(Vault oldVault, Vault newVault) {
        oldVault.listKeys()
                .stream()
                .filter(Predicate.not(key -> key.startsWith("KM_")))
                .forEach(key -> newVault.store(key, oldVault.get(key)));
    }

    /**
     * The host is used only in the unreachable-server message; the login call itself takes no
     * host. The AssertionError covers a LoginStatus constant with no case here.
     */
    public static boolean auLogin(String host) {
        CommonUtils.LoginStatus status = CommonUtils.auLogin();
        switch (status) {
            case SUCCESS:
                return true;
            case WRONG_CREDENTIALS:
                System.out.println("Login Failed!");
                return false;
            case SSL_ERROR:
                System.out.println("Login Failed with SSL error!");
                return false;
            case SERVER_DOWN:
                System.out.printf("Server '%s' unreachable!%n", host);
                return false;
            default:
                throw new AssertionError("Unknown status: " + status);
        }
    }

    static void exit(boolean success) {
        int exitCode = success ? 0 : 1;
        exit(exitCode);
    }

    static void exit(int exitCode) {
        System.exit(exitCode);
    }

    /**
     * Option 'r' holds the path of the backup archive. The handler does the actual restore, and
     * the success message asks the operator to restart the service.
     */
    public static boolean restoreVault(CommandLine commandLine, NodeHandler nodeHandler) {
        try {
            String vaultBackupPath = commandLine.getOptionValue('r');
            nodeHandler.restoreVault(Paths.get(vaultBackupPath));
            System.out.println("Vault restore successful! \nPlease Restart Acquisition Service");
            return true;
        } catch (Exception e) {
            logger.error("Error while restoring vault", e);
            System.out.println("Vault restore failed!");
            return false;
        }
    }

    public static boolean resetVault(NodeHandler nodeHandler) {
        try {
            nodeHandler.resetVault();
            System.out.println("Vault reset successful! \nPlease Restart Acquisition Service");
            return true;
        } catch (Exception e) {
            logger.error("Error while resetting vault", e);
            System.out.println("Vault reset failed!");
            return false;
        }
    }

    /**
     * Option 'u' holds the path of the backup archive to install. For AcqHandler, this swaps the
     * vault in without re-encoding datasource passwords.
     */
    public static boolean upgrade(CommandLine commandLine, NodeHandler nodeHandler) {
        try {
            String vaultBackupPath = commandLine.getOptionValue('u');
            nodeHandler.upgrade(Paths.get(vaultBackupPath));
            System.out.println("Vault upgrade successful!");
            return true;
        } catch (Exception e) {
            logger.error("Error while restoring vault", e);
            System.out.println("Vault upgrade failed!");
            return false;
        }
    }

}
