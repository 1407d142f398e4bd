/*
 * Drives an interactive console menu for maintaining an acquisition unit's vault: backup, restore,
 * key rotation, external key script registration, reset, truststore and keystore password changes,
 * and password encryption. start first logs in through ShellUtils.login and returns at once if
 * that fails. Otherwise it loops forever: it clears the screen, shows the shared static Menu and
 * dispatches the parsed number to one private action. Each action receives the Console the shell
 * was built with and works through a new AcqHandler, CommonUtils or ShellUtils. Several actions
 * end the process through ShellUtils.exit once they succeed, while backup, password encryption and
 * caught failures or cancellations return to the loop.
 */
package com.soltevo.oci.security.tool.shell;

import com.soltevo.oci.common.vault.KeyManagementType;
import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.security.tool.CommonUtils;
import com.soltevo.oci.security.tool.handlers.AcqHandler;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import java.io.Console;
import java.io.File;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs a simple shell program.
 */
class AcqShell {
    /**
     * Terminal used for all prompts and output; start passes it on to every action.
     */
    private final Console console;

    /**
     * Built once in the static initializer and shared by all instances, since its options never
     * change at run time.
     */
    private static final Menu menu;
    /**
     * These numbers are both the keys the menu prints and the case labels in start, so they must
     * stay unique: a duplicate key makes Collectors.toMap throw IllegalStateException while the
     * class initializes.
     */
    private static final int         BACKUP_OPTION_NUMBER                   = 1;
    private static final int         RESTORE_OPTION_NUMBER                  = 2;
    private static final int         REGISTER_KEY_RETRIEVAL_SCRIPT_OPTION_NUMBER  = 3;
    private static final int         ROTATE_KEYS_OPTION_NUMBER              = 4;
    private static final int RESET_OPTION_NUMBER    = 5;
    private static final int         CHANGE_TRUSTSTORE_PASSWORD_OPTION_NUMBER       = 6;
    private static final int         CHANGE_KEYSTORE_PASSWORD_OPTION_NUMBER       = 7;
    private static final int         ENCRYPT_COLLECTOR_PASSWORD             = 8;
    private static final int         EXIT_OPTION_NUMBER                     = 9;

    static {
        // The Windows check runs once, when the class loads, and only changes the text shown for
        // option 3; registerKeyRetrievalScript still refuses the action on Windows.
        Map<Integer, String> menuOptions = Collections.unmodifiableMap(Stream.of(
                new AbstractMap.SimpleEntry<>(BACKUP_OPTION_NUMBER, "Backup"),
                new AbstractMap.SimpleEntry<>(RESTORE_OPTION_NUMBER, "Restore"),
                new AbstractMap.SimpleEntry<>(REGISTER_KEY_RETRIEVAL_SCRIPT_OPTION_NUMBER, "Register / Update External Key Retrieval Script" + (SystemUtil.isWindows() ? " (not supported in windows)" : "")),
                new AbstractMap.SimpleEntry<>(ROTATE_KEYS_OPTION_NUMBER, "Rotate Encryption Keys"),
                new AbstractMap.SimpleEntry<>(RESET_OPTION_NUMBER, "Reset to Default Keys"),
                new AbstractMap.SimpleEntry<>(CHANGE_TRUSTSTORE_PASSWORD_OPTION_NUMBER, "Change Truststore Password"),
                new AbstractMap.SimpleEntry<>(CHANGE_KEYSTORE_PASSWORD_OPTION_NUMBER, "Change Keystore Password"),
                new AbstractMap.SimpleEntry<>(ENCRYPT_COLLECTOR_PASSWORD, "Encrypt Collector Password"),
                new AbstractMap.SimpleEntry<>(EXIT_OPTION_NUMBER, "Exit"))
                        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)));

        menu = new Menu(menuOptions);
    }

    public AcqShell(Console console) {
        this.console = console;
    }

    public void start() {
        boolean success = ShellUtils.login(console);
        if (!success) {
            return;
        }
        // Main loop
        while (true) {
            ShellUtils.clearScreen();
            console.printf("Select Action:");

            int choice;
            try {
                // Any non-numeric entry, such as "b" or " 3", fails here. An end of input makes
                // readLine return null, which parseInt also rejects with NumberFormatException.
                choice = Integer.parseInt(menu.showMenu(console));
            }
            catch (NumberFormatException e) {
                console.printf("Invalid option! Please select a number only from the menu");
                continue;
            }

            switch (choice) {
                case BACKUP_OPTION_NUMBER:
                    backup(console);
                    break;
                case RESTORE_OPTION_NUMBER:
                    restore(console);
                    break;
                case REGISTER_KEY_RETRIEVAL_SCRIPT_OPTION_NUMBER:
                    registerKeyRetrievalScript(console);
                    break;
                case ROTATE_KEYS_OPTION_NUMBER:
                    reKey(console);
                    break;
                case RESET_OPTION_NUMBER:
                    reset(console);
                    break;
                case CHANGE_TRUSTSTORE_PASSWORD_OPTION_NUMBER:
                	changeTrustStorePassword(console);
                    break;
                case CHANGE_KEYSTORE_PASSWORD_OPTION_NUMBER:
                	changeKeyStorePassword(console);
                    break;
                case ENCRYPT_COLLECTOR_PASSWORD:
                	encryptPassword(console);
                    break;
                case EXIT_OPTION_NUMBER:
                    ShellUtils.exit(console);
                    break;
                // Numbers outside 1 to 9, for example 0 or 10, land here and produce "Unrecognized
                // choice '10'!", which waits for Enter before the loop redraws the menu.
                default:
                    ShellUtils.postResponseMessage(console, String.format("Unrecognized choice '%s'!", choice));
                    break;
            }
        }
    }
    
    /**
     * Reads a non-empty password and a matching confirmation, then prints the value
     * CommonUtils.encryptPassword returns for it; the shell keeps running afterwards.
     */
    private void encryptPassword(Console console) {
    	char[] passwordChars = "".toCharArray();
    	do {
    		console.printf("Please enter your password to encrypt: ");
    		// readPassword does not echo the input; an empty entry makes the loop prompt again.
    		passwordChars = console.readPassword();
        } while (passwordChars.length == 0);
    	String password = new String(passwordChars);
    	String confirmPassword = "";
    	// Repeats only the confirmation prompt until it equals the first entry, so a mismatch
    	// never sends the user back to the first password.
    	do {
	    	console.printf("Please confirm your password to encrypt: ");
			passwordChars = console.readPassword();
			confirmPassword = new String(passwordChars);
			if (!password.equals(confirmPassword)) {
				console.printf("\n Password and confirm password do not match.\n");
			}
	    } while (!password.equals(confirmPassword));
		
    	// Reached only after both entries match.
    	String encryptedPassword = CommonUtils.encryptPassword(password);
    	console.printf("\nEncrypted Password: \n");
    	console.printf(encryptedPassword+"\n\n");
	}

	/**
	 * After the change succeeds, the message waits for Enter and then exit ends the process so the
	 * new password takes effect on a service restart; an exception from CommonUtils propagates to
	 * start uncaught.
	 */
	private void changeTrustStorePassword(Console console) {
		CommonUtils.changeTrustStorePassword(console);
		
		ShellUtils.postResponseMessage(console, "Change truststore password succeeded!   Restart 'Cloud Insights Acq Unit' Service.");
        ShellUtils.exit(console);
    }
	
	private void changeKeyStorePassword(Console console) {
		CommonUtils.changeKeyStorePassword(console);
		
		ShellUtils.postResponseMessage(console, "Change keystore password succeeded!   Restart 'Cloud Insights Acq Unit' Service.");
        ShellUtils.exit(console);
    }

    /**
     * The success message embeds the handler's service name, for example "Reset Succeeded! Restart
     * 'name' Service."; ShellUtils.reset asks for confirmation and exits the process only on
     * success.
     */
    private void reset(Console console) {
        AcqHandler acqHandler = new AcqHandler();
        ShellUtils.reset(console, acqHandler, String.format("Reset Succeeded! Restart '%s' Service.", acqHandler.serviceName()));
    }

    private void restore(Console console) {
        AcqHandler acqHandler = new AcqHandler();
        ShellUtils.restore(console, acqHandler, String.format("Restore Succeeded! Restart '%s' Service.", acqHandler.serviceName()));
    }

    /**
     * Rotates either to keys held by an external system, identified by new public and private key
     * ids and the registered retrieval script, or to internal keys. Any exception, including one
     * from reading the vault, is reported and the shell returns to the menu.
     */
    private void reKey(Console console) {
        try {
            Vault currentVault = CommonUtils.getAuVault();
            AcqHandler handler = new AcqHandler();
            
            ShellUtils.clearScreen();
            console.printf(ShellUtils.noOfBlankLines(2));

            // The short-circuit skips the external-key question entirely on Windows, so Windows
            // always takes the internal rotation branch below.
            boolean useExternalKey = !SystemUtil.isWindows()
                    && ShellUtils.yesNo(console, "Do you want to use a key from an external key management system ?", false);
            if (useExternalKey) {
                File script = currentVault.getExternalKeyRetrievalScript();
                String scriptHash = currentVault.getExternalKeyRetrievalScriptHash();
                // The external path needs both a registered script file and a non-blank stored
                // hash; if either is missing, nothing is rotated.
                if (script == null || StringUtils.isBlank(scriptHash)) {
                    ShellUtils.postResponseMessage(console, "External key retrieval script not registered. Please register the script and try again.");
                    return;
                }

                // otherwise, show the registered script
                console.printf("%n%nExternal key retrieval script: %s%n", script.getAbsolutePath());
                console.printf("External key retrieval script hash: %s%n", currentVault.getExternalKeyRetrievalScriptHash());

                // Existing key ids are shown only when the vault already uses external keys;
                // otherwise there are none to show.
                if (currentVault.getKeyManagementType() == KeyManagementType.EXTERNAL) {
                    console.printf("Public key id: %s%n", currentVault.getPublicKeyId());
                    console.printf("Private key id: %s%n%n", currentVault.getPrivateKeyId());
                }

                // ask for confirmation
                boolean confirmed = ShellUtils.yesNo(console, "Do you want to continue, using the above key retrieval script ?", false);
                if (!confirmed) {
                    ShellUtils.postResponseMessage(console, "Please register the new key retrieval script and try again.");
                    return;
                }

                // A blank answer makes read show "Empty new public key id!" and this path returns
                // without rotating; the private key id is handled the same way.
                Optional<String> publicKeyId = ShellUtils.read(console, "new public key id");
                if (publicKeyId.isEmpty()) {
                    return;
                }

                Optional<String> privateKeyId = ShellUtils.read(console, "new private key id");
                if (privateKeyId.isEmpty()) {
                    return;
                }
                // Now call re-key with new key-ids and the registered script and its
                // corresponding hash
                handler.reKey(publicKeyId.get(), privateKeyId.get(), script, scriptHash);
                ShellUtils.postResponseMessage(console, String.format("External key rotation succeeded!   Restart '%s' Service.", handler.serviceName()));
            } else {
                // Switching from external to internal keys needs explicit consent; the default
                // answer is no, and declining returns without any change.
                if (currentVault.getKeyManagementType() == KeyManagementType.EXTERNAL) {
                    // The script may be null while the hash and ids are still printed.
                    if (currentVault.getExternalKeyRetrievalScript() != null) {
                        console.printf("%n%nExternal key retrieval script: %s%n", currentVault.getExternalKeyRetrievalScript().getAbsolutePath());
                    }
                    console.printf("External key retrieval script hash: %s%n", currentVault.getExternalKeyRetrievalScriptHash());

                    console.printf("Public key id: %s%n", currentVault.getPublicKeyId());
                    console.printf("Private key id: %s%n%n", currentVault.getPrivateKeyId());

                    // ask for confirmation
                    boolean confirmed = ShellUtils.yesNo(console, "Acquisition unit is configured to use an external key. Do you want to reconfigure to use an internal key ?",
                            false);
                    if (!confirmed) {
                        return;
                    }
                }
                // The no-argument reKey is used for the internal path, in contrast to the
                // four-argument external call above.
                handler.reKey();
                ShellUtils.postResponseMessage(console, String.format("Key rotation succeeded!   Restart '%s' Service.", handler.serviceName()) );
            }
            // Reached only after one of the two rotations succeeds; every early return above skips
            // it and leaves the shell running.
            ShellUtils.exit(console);
        }
        catch (Exception exe) {
            ShellUtils.handleException(console, exe, "Key rotation failed! Error: " + exe.getMessage());
        }
    }

    /**
     * Registers a new external key retrieval script, or replaces the current one after
     * confirmation; on success the process ends.
     */
    private void registerKeyRetrievalScript(Console console) {
        try {
            if (SystemUtil.isWindows()) {
                ShellUtils.postResponseMessage(console, "External key management not supported in windows.");
                return;
            }

            AcqHandler handler = new AcqHandler();
            Vault currentVault = CommonUtils.getAuVault();

            File script = currentVault.getExternalKeyRetrievalScript();
            String scriptHash = currentVault.getExternalKeyRetrievalScriptHash();
            // When a script is already registered it is shown with its hash, and only a yes answer
            // continues; with none registered, the flow goes straight to the path prompt.
            if (script != null) {
                console.printf("%n%nKey retrieval script: %s%n", script.getAbsolutePath());
                console.printf("Key retrieval script hash: %s%n", scriptHash);
                boolean update = ShellUtils.yesNo(console, "Do you want to update the key retrieval script ?", false);
                if (!update) {
                    return;
                }
            }

            ShellUtils.clearScreen();
            console.printf(ShellUtils.noOfBlankLines(2));

            // The path is passed on exactly as entered, without trimming; only a blank entry is
            // rejected.
            Optional<String> scriptPath = ShellUtils.read(console, "key retrieval script");
            if (scriptPath.isEmpty()) {
                return;
            }

            // Call handler to register the script
            handler.registerKeyRetrieveScript(scriptPath.get());
            // Runs only if the handler call did not throw; any failure is caught below and the
            // shell returns to the menu.
            ShellUtils.postResponseMessage(console, "Key retrieval script registered!");
            
            ShellUtils.exit(console);
        }
        catch (Exception exe) {
            ShellUtils.handleException(console, exe, "Key retrieval script registration failed! Error: " + exe.getMessage());
        }
    }

    private void backup(Console console) {
        // Unlike the other vault actions, backup does not end the process, so the menu returns
        // after the result message.
        ShellUtils.backup(console, new AcqHandler());
    }
}
