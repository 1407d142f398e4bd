/*
 * Parses the acquisition unit's vault and security command line with Apache Commons CLI and
 * carries out the one action chosen. The static block builds two option sets. In mainOptions a
 * required group admits exactly one action, and the proxy sub-options sit outside that group.
 * helpOptions is the set that printAuHelp prints. handle sends proxy commands to ProxyCmdLine and
 * file permission changes to FileUtils. Everything else goes through TLS setup into AcqHandler and
 * Utils calls, and key rotation, script registration, restore, reset and backup run only after a
 * successful auLogin. Most branches end through System.exit or Utils.exit.
 */
package com.soltevo.oci.security.tool.cmdline;

import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.security.tool.CommonUtils;
import com.soltevo.oci.security.tool.Constants;
import com.soltevo.oci.security.tool.handlers.AcqHandler;
import com.seldania.sanscreen.acquisition.util.FileUtils;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcqCmdLine {

    private static final Logger logger = LogManager.getLogger(AcqCmdLine.class);

    /**
     * The static block below fills both sets once, and handle and the public getters share them;
     * this class never changes them afterward.
     */
    private static final Options mainOptions = new Options();
    private static final Options helpOptions = new Options();

    /**
     * Command line switch that directs the remaining arguments to ProxyCmdLine.
     */
    private static final String PROXY_SWITCH = "-pr";

    static {
        Option listKeysOption = Option.builder("l").longOpt("list").desc("list vault keys").build();

        Option registerKeyRetrievalScript = Option.builder("rkrs")
            .longOpt("register-key-retrieval-script")
            .desc("Register External Key Retrieval Script")
            .hasArg()
            .argName("script")
            .build();
        // On Windows -rk takes no values. Elsewhere any number is accepted and all are optional,
        // so "-rk" alone rotates the internal key and "-rk pubId privId" selects the external-key
        // path in reKey.
        Option rekeyOption;
        Option.Builder rekeyOptionBuilder = Option.builder("rk").longOpt("rekey");
        if (SystemUtil.isWindows()) {
            rekeyOption = rekeyOptionBuilder.desc("Rotate Encryption Keys.")
                .hasArg(false)
                .build();
        } else {
            rekeyOption = rekeyOptionBuilder
                .desc("Rotate Encryption Keys. To use a key from an external key management system, public key id and private key id must be specified.")
                .hasArgs()
                .argName("public key id> <private key id")
                .optionalArg(true)
                .build();
        }

        // Combining optionalArg with numberOfArgs(1) lets -b appear with zero or one value.
        Option backupOption = Option.builder("b").longOpt("backup").desc("backup vault configuration")
                .optionalArg(true).numberOfArgs(1).build();

        Option restoreOption = Option.builder("r").longOpt("restore").desc("restore vault configuration").hasArg()
                .build();

        Option resetOption = Option.builder("rt").longOpt("reset").desc("restore vault configuration to default")
                .build();
        Option storeOption = Option.builder("pt").longOpt("put").desc("put key value pairs in vault").numberOfArgs(2)
                .build();
        Option helpOption = Option.builder("h").longOpt("help").build();

        Option installerBackupVaultOption = Option.builder("ub").longOpt("installerBackup")
                .desc("backup vault configuration - for installer use only").hasArg().build();

        Option upgradeOption = Option.builder("u").longOpt("upgrade")
                .desc("upgrade vault configuration -  for installer use only").hasArg().build();

        Option proxyOption = Option.builder("pr").longOpt("proxy configure").desc("Configure Proxy Server").build();

        // -ap, -upr and -rp are declared here only so they parse alongside -pr; ProxyCmdLine
        // defines its own copies, which carry the fuller help text.
        Option addProxyOption = Option.builder("ap").longOpt("add-proxy").desc("add a proxy server.")
                .optionalArg(true).numberOfArgs(5).build();

        Option updateProxyOption = Option.builder("upr").longOpt("update-proxy").desc("update a proxy.")
                .optionalArg(true).numberOfArgs(5).build();

        Option removeProxyOption = Option.builder("rp").longOpt("remove-proxy").desc("remove proxy server").build();

        Option changeTrustStorePasswordOption = Option.builder("ctsp").longOpt("change-truststore-password")
            .desc("Change the password of truststore.").optionalArg(true).build();

        Option changeKeyStorePasswordOption = Option.builder("cksp").longOpt("change-keystore-password")
            .desc("Change the password of keystore.").optionalArg(true).build();

        // The directory is optional; when it is absent, handle falls back to the path from
        // SystemUtil.getCloudInsightHome().
        Option restrictFilePermission = Option.builder("rfp").longOpt("restrict-file-permission")
            .desc("Restrict files permissions.")
            .optionalArg(true)
            .numberOfArgs(1)
            .build();

        Option encryptPasswordOption = Option.builder("enc").longOpt("encrypt-collector-password")
            .desc("Encrypt collector password")
            .optionalArg(true)
            .numberOfArgs(2)
            .build();

        // This group is required and mutually exclusive: a parse needs one of these actions and
        // rejects two together, such as -l with -b.
        OptionGroup mainGroup = new OptionGroup();
        mainGroup.setRequired(true);
        mainGroup.addOption(listKeysOption);
        // Script registration is only offered off Windows, which matches the non-Windows guard in
        // handle.
        if (!SystemUtil.isWindows()) {
            mainGroup.addOption(registerKeyRetrievalScript);
        }
        mainGroup.addOption(rekeyOption);
        mainGroup.addOption(backupOption);
        mainGroup.addOption(restoreOption);
        mainGroup.addOption(resetOption);
        mainGroup.addOption(storeOption);
        mainGroup.addOption(helpOption);
        mainGroup.addOption(installerBackupVaultOption);
        mainGroup.addOption(upgradeOption);
        mainGroup.addOption(proxyOption);
        mainGroup.addOption(changeTrustStorePasswordOption);
        mainGroup.addOption(changeKeyStorePasswordOption);
        mainGroup.addOption(restrictFilePermission);
        mainGroup.addOption(encryptPasswordOption);

        mainOptions.addOptionGroup(mainGroup);
        mainOptions.addOption(addProxyOption);
        mainOptions.addOption(updateProxyOption);
        mainOptions.addOption(removeProxyOption);

        // The help set lists the interactive shell switch, which Main handles before this class
        // runs. It leaves out -l, -pt, -ub, -u, -rfp and the loose proxy sub-options, so none of
        // them shows in the printed help.
        OptionGroup helpGroup = new OptionGroup();
        helpGroup.setRequired(true);
        helpGroup.addOption(Constants.INTERACTIVE_SHELL_OPTION);
        helpGroup.addOption(rekeyOption);
        if (!SystemUtil.isWindows()) {
            helpGroup.addOption(registerKeyRetrievalScript);
        }
        helpGroup.addOption(backupOption);
        helpGroup.addOption(restoreOption);
        helpGroup.addOption(resetOption);
        helpGroup.addOption(helpOption);
        helpGroup.addOption(encryptPasswordOption);
        helpGroup.addOption(proxyOption);
        helpGroup.addOption(changeTrustStorePasswordOption);
        helpGroup.addOption(changeKeyStorePasswordOption);
        helpOptions.addOptionGroup(helpGroup);
    }

    /**
     * Runs one command from the raw arguments, or prints help and exits 0 when there are none. The
     * order of the checks below sets the priority: help first, then proxy, then file permissions,
     * then the vault actions.
     */
    public static void handle(String[] args) {
        if (args.length == 0) {
            CommonUtils.printAuHelp(helpOptions);
            System.exit(0);
            return;
        }

        // This mutable copy is used only by the proxy branch, which removes the switch before
        // passing the rest on.
        List<String> argsList = new ArrayList<>(Arrays.asList(args));

        CommandLine commandLine = CommonUtils.parseCommandLine(mainOptions, helpOptions, false, args);

        // A null parse result ends handling here, and no action runs.
        if (commandLine == null) {
            return;
        }

        // It is resolved up front but read only by the list branch.
        Path vaultDir = SystemUtil.getAuVaultDir();

        if (commandLine.hasOption('h') || commandLine.getOptions().length == 0) {
            CommonUtils.printAuHelp(helpOptions);
            System.exit(0);
        } else if (commandLine.hasOption("pr")) {

            // Filter out the -pr from the arguments because ProxyCmdline doesn't know
            // what to do with it.
            argsList.remove(PROXY_SWITCH);
            ProxyCmdLine.handle(argsList.toArray(new String[argsList.size()]));
        } else if (commandLine.hasOption("rfp")) {
            String[] values = commandLine.getOptionValues("rfp");
            // Only the first value is used. A bare -rfp makes getOptionValues return null, which
            // selects the default home.
            FileUtils.restrictAcqHomePermissions(values == null ? SystemUtil.getCloudInsightHome() : values[0]);
        } else {
            try {
                // The TLS context is set up before any handler is built. Every remaining action
                // runs inside this try, so an exception is logged, printed and ends the process
                // with status 1.
                CommonUtils.initTlsContext();

                AcqHandler acqHandler = new AcqHandler();

                // The actions in this chain need no login; each one either calls System.exit or
                // passes its result to Utils.exit.
                if (commandLine.hasOption('l')) {
                    Utils.listVault(vaultDir);
                    System.exit(0);
                } else if (commandLine.hasOption("pt")) {
                    String[] values = commandLine.getOptionValues("pt");
                    // The first value after -pt is the key and the second is the value stored
                    // under it.
                    new AcqHandler().put(values[0], values[1]);
                    System.exit(0);
                } else if (commandLine.hasOption("ub")) {
                    Utils.exit(Utils.installerBackupVault(commandLine, new AcqHandler()));
                } else if (commandLine.hasOption('u')) {
                    Utils.exit(upgrade(commandLine, acqHandler));
                } else if (commandLine.hasOption("ctsp")) {
                    CommonUtils.changeTrustStorePassword();
                    System.out.println("Change truststore password succeeded!   Restart 'Cloud Insights Acq Unit' Service.");
                    System.exit(0);
                } else if (commandLine.hasOption("cksp")) {
                    CommonUtils.changeKeyStorePassword();
                    System.out.println("Change keystore password succeeded!   Restart 'Cloud Insights Acq Unit' Service.");
                    System.exit(0);
                } else if (commandLine.hasOption("enc")) {
                    // The password comes from the raw argument array, not from the option values.
                    // For "-enc secret", args has length 2 and args[1] is "secret"; a lone "-enc"
                    // only prints the hint.
                    if (args.length == 1) {
                        System.out.println("Please pass the password to encrypt as parameter");
                    } else {
                        String encryptedPwd = CommonUtils.encryptPassword(args[1]);
                        System.out.println(encryptedPwd);
                    }
                    System.exit(0);
                }
                // Login against the configured server URL must report success before any of the
                // actions below runs; a failure is passed to Utils.exit(false).
                String serverUrl = CommonUtils.getServerUrl();
                boolean success = Utils.auLogin(serverUrl);
                if (!success) {
                    Utils.exit(false);
                }

                if (commandLine.hasOption("rk")) {
                    Utils.exit(reKey(acqHandler, commandLine.getOptionValues("rk")));
                } else if (!SystemUtil.isWindows() && commandLine.hasOption("rkrs")) {
                    Utils.exit(registerKeyRetrievalScript(acqHandler, commandLine.getOptionValues("rkrs")));
                } else if (commandLine.hasOption('r')) {
                    Utils.exit(restoreVault(commandLine, acqHandler));
                } else if (commandLine.hasOption("rt")) {
                    Utils.exit(resetVault(acqHandler));
                } else if (commandLine.hasOption('b')) {
                    Utils.exit(Utils.backupVault(commandLine, acqHandler));
                }
            } catch (Exception e) {
                logger.error("Operation failed!", e);
                System.out.println("Operation failed!" + e.getMessage());
                System.exit(1);
            }
        }
    }

    /**
     * These three wrappers only forward to Utils with the same arguments.
     */
    private static boolean upgrade(CommandLine commandLine, AcqHandler acqHandler) {
        return Utils.upgrade(commandLine, acqHandler);
    }

    private static boolean resetVault(AcqHandler acqHandler) {
        return Utils.resetVault(acqHandler);
    }

    private static boolean restoreVault(CommandLine commandLine, AcqHandler acqHandler) {
        return Utils.restoreVault(commandLine, acqHandler);
    }

    /**
     * The number of values picks the rotation mode. None (null or empty, as always on Windows)
     * rotates the internal key. Two values run an external-key rotation with the registered script
     * and its hash. Any other count prints usage and returns false. After either rotation
     * succeeds, the vault is backed up and that backup's result is returned. Exceptions are logged
     * and give false.
     */
    private static boolean reKey(AcqHandler acqHandler, String[] rekeyOptions) {
        try {
            if (ArrayUtils.isEmpty(rekeyOptions)) {
                acqHandler.reKey();
                System.out.printf("Key rotation succeeded!   Restart '%s' Service.%n", acqHandler.serviceName());
            } else if (rekeyOptions.length == 2) {
                Vault currentVault = CommonUtils.getAuVault();

                File script = currentVault.getExternalKeyRetrievalScript();
                String scriptHash = currentVault.getExternalKeyRetrievalScriptHash();

                // External rotation refuses to run unless the vault holds both a script file and a
                // non-blank hash for it.
                if (script == null || StringUtils.isBlank(scriptHash)) {
                    System.out.println("External key retrieval script not registered. Please register the script and try again.");
                    return false;
                }

                // The values keep command-line order, public key id first and private key id
                // second, as in the -rk help text.
                acqHandler.reKey(rekeyOptions[0], rekeyOptions[1], script, scriptHash);
                System.out.printf("External key rotation succeeded!   Restart '%s' Service.%n", acqHandler.serviceName());
            } else {
                System.out.println(
                    "To use a key from an external key management system public key id and private key id must be specified.");
                return false;
            }

            return backup(acqHandler);
        } catch (Exception e) {
            logger.error("Exception while rotating the key.", e);
            System.out.println("Key rotation failed! Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Registers the first path given to -rkrs. An empty value array is reported and returns false,
     * and so does any exception, which is also logged rather than thrown.
     */
    private static boolean registerKeyRetrievalScript(AcqHandler acqHandler, String[] script) {
        if (script.length == 0) {
            System.out.println("Key retrieval script path must be passed.");
            return false;
        }

        try {
            acqHandler.registerKeyRetrieveScript(script[0]);
            System.out.println("Key retrieval script updated!");

            return true;
        } catch (Exception e) {
            logger.error("Exception while updating the key retrieval script", e);
            System.out.println("Updating key retrieval script failed! Error: " + e.getMessage());

            return false;
        }
    }

    /**
     * Copies the handler's vault directory into its backup root under its backup prefix, with null
     * as the third argument. Any failure is logged and turned into false, which reKey then returns
     * as its own result.
     */
    private static boolean backup(AcqHandler acqHandler) {
        try {
            CommonUtils.backupVault(acqHandler.getVaultDir(), acqHandler.getBackupRootDir(), null,
                    acqHandler.getBackupPrefix());
            return true;
        } catch (Exception e) {
            logger.error("Error backing up acquisition vault", e);
            System.out.println("Error backing up acquisition vault!");
            return false;
        }
    }

    /**
     * Returns the shared instance the static block built, not a copy.
     */
    public static Options getMainOptions() {
        return mainOptions;
    }

    public static Options getHelpOptions() {
        return helpOptions;
    }

}
