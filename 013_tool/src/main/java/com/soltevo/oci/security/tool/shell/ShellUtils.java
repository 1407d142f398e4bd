/*
 * Shared console helpers for the shell: screen clearing, prompts, response messages, login and the
 * backup, restore and reset flows that work through a NodeHandler. Messages are shown as readLine
 * prompts, so each one pauses until the user presses Enter. Success paths of restore and reset end
 * the process through exit, while failures are logged and reported through handleException so
 * control returns to the caller.
 */
package com.soltevo.oci.security.tool.shell;

import com.google.common.base.Strings;
import com.soltevo.oci.security.tool.CommonUtils;
import com.soltevo.oci.security.tool.handlers.NodeHandler;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * General Utils.
 */
class ShellUtils {
	private static final Logger logger = LogManager.getLogger(ShellUtils.class);

    private ShellUtils() {}

    /**
     * On Windows it prints three line separators; elsewhere it starts "tput reset" as a separate
     * process. Any exception is only logged, so a failure to clear never interrupts a flow.
     */
    public static void clearScreen() {
        try {
            if (SystemUtil.isWindows()) {
                System.console().printf(noOfBlankLines(3));
            }
            else {
                Runtime.getRuntime().exec("tput reset");
            }
        }
        catch (Exception e) {
        	logger.error(e);
        }
    }

    /**
     * Builds the count of platform line separators, e.g. 2 on Linux gives "\n\n"; 0 gives an empty
     * string, and a negative count makes String.repeat throw IllegalArgumentException.
     */
    public static String noOfBlankLines(int noOfBlankLines) {
        return System.lineSeparator().repeat(noOfBlankLines);
    }

    /**
     * Logs the full exception, then shows the user only the given message and waits for Enter.
     */
    public static void handleException(Console console, Exception e, String message) {
        logger.error("Operation failed!", e);
        console.printf(noOfBlankLines(2));
        console.readLine(message);
    }

    public static void postResponseMessage(Console console, String message) {
        console.printf(noOfBlankLines(2));
        console.readLine(message);
    }

    /**
     * An empty or blank location becomes null before CommonUtils.backupVault is called, while the
     * prompt shows SystemUtil.getVaultBackupDir() in brackets as the suggestion. Only IOException
     * is caught here; other exceptions reach the caller.
     */
    public static void backup(Console console, NodeHandler nodeHandler) {
        try {
            clearScreen();

            console.printf(noOfBlankLines(2));
            String backupLocation = console.readLine("Enter backup Location [" + SystemUtil.getVaultBackupDir() + "] : ");
            if (backupLocation == null || backupLocation.trim().length() == 0) {
                backupLocation = null;
            }
            else {
                // Double quotes are stripped so a pasted path such as "C:\My Backups" becomes
                // C:\My Backups; it must then name an existing directory, or nothing is backed up.
                backupLocation = backupLocation.replaceAll("\"", "");
                File backupFile = new File(backupLocation);
                if (!backupFile.isDirectory()) {
                    console.readLine("Invalid backup directory location!");
                    return;
                }
            }

            Path backupPath = CommonUtils.backupVault(nodeHandler.getVaultDir(), nodeHandler.getBackupRootDir(), backupLocation, nodeHandler.getBackupPrefix());
            postResponseMessage(console, "Backup Succeeded!   Backup File: " + backupPath.toFile().getAbsolutePath());
        }
        catch (IOException e) {
            handleException(console, e, "Backup Failed!");
        }
    }

    /**
     * The entry must name an existing file, not a directory. After restoreVault succeeds, the
     * given message waits for Enter and the process exits with status 0.
     */
    public static void restore(Console console, NodeHandler nodeHandler, String successMessage) {
        try {
            clearScreen();

            console.printf(noOfBlankLines(2));
            String backupFileLocation = console.readLine("Enter Backup File Location: ");
            if (backupFileLocation == null || backupFileLocation.trim().length() == 0) {
                postResponseMessage(console, "Empty backup file location!");
                return;
            }
            backupFileLocation = backupFileLocation.replaceAll("\"", "");
            File backupFile = new File(backupFileLocation);
            if (!backupFile.exists() || backupFile.isDirectory()) {
                postResponseMessage(console, "Invalid backup file location!");
                return;
            }

            nodeHandler.restoreVault(backupFile.toPath());
            postResponseMessage(console, successMessage);
            ShellUtils.exit(console);
        }
        catch (Exception e) {
            handleException(console, e, "Restore Failed!");
        }
    }

    /**
     * The confirmation defaults to no, so pressing Enter cancels. resetVault runs only on an
     * explicit yes, and on success the process exits.
     */
    public static void reset(Console console, NodeHandler nodeHandler, String successMessage) {
        try {
            console.printf(noOfBlankLines(1));
            boolean isYes = ShellUtils.yesNo(console, "Are you sure that you want to reset to defaults?", false);

            if (isYes) {
                nodeHandler.resetVault();
                postResponseMessage(console, successMessage);
                ShellUtils.exit(console);
            }
            else {
                postResponseMessage(console, "Reset Canceled!");
            }
        }
        catch (Exception e) {
            handleException(console, e, "Reset Failed!");
        }
    }

    /**
     * Initializes the TLS context, then performs login.
     */
    public static boolean login(Console console) {
        // A failure to initialize the TLS context ends the process with status 1 before any login
        // is attempted.
        clearScreen();
        try {
            CommonUtils.initTlsContext();
        } catch (Exception e) {
        	logger.error("failed to parse one time token", e);
            System.exit(1);
        }
        CommonUtils.LoginStatus status = CommonUtils.auLogin();

        // Every failing status shows its message and returns false, so start returns without
        // entering the menu; a status not handled here raises AssertionError.
        switch (status) {
            case SUCCESS:
                return true;
            case WRONG_CREDENTIALS:
                postResponseMessage(console, "Login Failed!");
                return false;
            case SSL_ERROR:
                postResponseMessage(console, "Login Failed with SSL error!");
                return false;
            case SERVER_DOWN:
                postResponseMessage(console, String.format("Server '%s' unreachable!", CommonUtils.getServerUrl()));
                return false;
            default:
                throw new AssertionError("Unknown status: " + status);
        }
    }
    
    /**
     * Never returns: the JVM terminates with status 0, so no code after a call to exit runs.
     */
    public static void exit(Console console) {
    	console.printf(noOfBlankLines(1));
        System.exit(0);
    }

    /**
     * Prompts using given question. Default answer if none is given.
     *  
     * @return true if answer is "y" or if answer is empty and default is "Y"
     */
    public static boolean yesNo(Console console, String prompt, boolean def) {
        // The capital letter marks the default, e.g. def false gives "Prompt (y/N): ". Answers are
        // trimmed and lowercased, so "YES" counts as yes.
        String question = prompt + " " + (def ? "(Y/n)" : "(y/N)") + ": ";
        String answer;
        do {
            String line = console.readLine(question);
            // A null line (end of input), an empty line or a whitespace-only line all return the
            // default.
            if (Strings.isNullOrEmpty(line)) {
                return def;
            }
            answer = line.trim().toLowerCase();
            if (answer.isEmpty()) {
                return def;
            }
            if (answer.equals("y") || answer.equals("yes")) {
                return true;
            }
        }
        while (!answer.equals("n") && !answer.equals("no"));
        return false;
    }

    /**
     * Prompts "Enter <fieldName>: ". A blank answer shows "Empty <fieldName>!" and yields an empty
     * Optional; otherwise the value is returned untrimmed.
     */
    public static Optional<String> read(Console console, String fieldName) {
        String value = console.readLine("Enter %s: ", fieldName);
        if (StringUtils.isBlank(value)) {
            postResponseMessage(console, String.format("Empty %s!%n", fieldName));
            return Optional.empty();
        }
        return Optional.of(value);
    }
}
