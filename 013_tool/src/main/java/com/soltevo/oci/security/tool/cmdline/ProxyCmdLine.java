/*
 * Handles the proxy commands that AcqCmdLine forwards. It echoes the arguments with any password
 * value masked and parses them against a required group of add, update, remove and help. It then
 * writes or deletes the proxy_ip, proxy_port, proxy_user, proxy_password and proxy_domain entries
 * through AcqHandler. Add and update share storeProxyInformation, which turns each key=value
 * argument into at most one stored entry; add also insists on ip and port. Invalid input, removal,
 * help and exceptions end the process, while a successful add or update returns after a restart
 * reminder.
 */
package com.soltevo.oci.security.tool.cmdline;

import com.soltevo.oci.security.tool.CommonUtils;
import com.soltevo.oci.security.tool.handlers.AcqHandler;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyCmdLine {
    private static final Logger logger = LogManager.getLogger(ProxyCmdLine.class);
    /**
     * Both sets hold the same four options. They are passed together to parseCommandLine, and
     * helpOptions is also what printAuProxyHelp prints.
     */
    private static final Options mainOptions = new Options();
    private static final Options helpOptions = new Options();

    static {

        String NOTES;
        // ARGS and NOTES are appended to the add and update descriptions, so help shows the
        // accepted keys and how to quote special characters on the current platform.
        String ARGS = "Arguments: ip=ip port=port user=user password=password domain=domain\n";
        if (SystemUtil.isWindows()) {
            NOTES = "(Note: Double quote(\") is used to escape special characters: <, >, ^, |, &, !. It cannot be used in password.\n"
                    + "<, >, ^, |, & can be escaped by double quote(\"). ! can be escaped by (\"^).\n"
                    + "If ^ has already been used to escape !, you need to use another ^ to escape itself.\n"
                    + "For example: if the password is b^|&c!<>^, you can do password=\"b^^|&c^!<>^^\n"
                    + "Note: domain is required if the proxy auth scheme is NTLM.)";
        } else {
            NOTES = "(Note: Always use double quote(\") or single quote(') around user and password to escape any special characters, e.g., <, >, ~, `, ^, !\n"
                    + "For example: user=\"test\" password=\"t'!<@1\"\n"
                    + "Note: domain is required if the proxy auth scheme is NTLM.)";
        }

        // The option takes up to five values, one per key=value pair. The values are optional, so
        // a bare -ap still parses and is then rejected by the empty check in
        // storeProxyInformation.
        Option addProxyOption = Option.builder("ap").longOpt("add-proxy").desc("add a proxy server.  " + ARGS + NOTES)
                .optionalArg(true).numberOfArgs(5).build();

        Option updateProxyOption = Option.builder("upr").longOpt("update-proxy").desc("update a proxy.  " + ARGS + NOTES)
                .optionalArg(true).numberOfArgs(5).build();

        Option removeProxyOption = Option.builder("rp").longOpt("remove-proxy").desc("remove proxy server").build();

        Option helpOption = Option.builder("h").longOpt("help").build();

        // A command must name exactly one of add, update, remove or help; two of them together are
        // rejected.
        OptionGroup mainGroup = new OptionGroup();
        mainGroup.setRequired(true);
        mainGroup.addOption(addProxyOption);
        mainGroup.addOption(updateProxyOption);
        mainGroup.addOption(removeProxyOption);
        mainGroup.addOption(helpOption);
        mainOptions.addOptionGroup(mainGroup);

        OptionGroup helpGroup = new OptionGroup();
        helpGroup.setRequired(true);
        helpGroup.addOption(addProxyOption);
        helpGroup.addOption(updateProxyOption);
        helpGroup.addOption(removeProxyOption);
        helpGroup.addOption(helpOption);
        helpOptions.addOptionGroup(helpGroup);
    }

    /**
     * Add and update return normally after storing. Remove, an unmatched command and any exception
     * end the process with System.exit.
     */
    public static void handle(String[] args) {
        if (args.length == 0) {
            CommonUtils.printAuProxyHelp(helpOptions);
            System.exit(0);
            return;
        }

        // The echo happens before parsing, so even arguments that fail to parse are shown, with
        // passwords masked.
        System.out.println("proxy command line arg is " + maskPassword(args));

        CommandLine commandLine = CommonUtils.parseCommandLine(mainOptions, helpOptions, false, args);

        if (commandLine == null) {
            return;
        }

        if (commandLine.hasOption('h') || commandLine.getOptions().length == 0) {
            CommonUtils.printAuProxyHelp(helpOptions);
            System.exit(0);
        } else {
            try {
                AcqHandler acqHandler = new AcqHandler();

                // Add requires ip and port among its pairs, while update stores whatever pairs are
                // given.
                if (commandLine.hasOption("ap")) {
                    String[] values = commandLine.getOptionValues("ap");
                    storeProxyInformation(acqHandler, values, true);
                } else if (commandLine.hasOption("upr")) {
                    String[] values = commandLine.getOptionValues("upr");
                    storeProxyInformation(acqHandler, values, false);
                } else if (commandLine.hasOption("rp")) {
                    // Each of the five proxy keys is removed separately, then the process exits 0.
                    acqHandler.remove("proxy_ip");
                    acqHandler.remove("proxy_port");
                    acqHandler.remove("proxy_user");
                    acqHandler.remove("proxy_password");
                    acqHandler.remove("proxy_domain");

                    System.out.println("Please restart Acquisition Unit");
                    System.exit(0);
                } else {
                    logger.error("Command line has no valid options " + commandLine);
                    System.out.println("Command line has no valid options " + commandLine);
                    System.exit(1);
                }
            } catch (Exception e) {
                // The failure path prints the message and the full stack trace, then exits 1.
                logger.error("Operation failed!", e);
                System.out.println("Operation failed! " + e.getMessage());
                e.printStackTrace();
                System.exit(1);
            }
        }

    }

    private static String maskPassword(String[] args) {
        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (String arg : args) {
            sb.append(separator);
            String argTemp = arg.trim();
            // keys are matched case-insensitively when stored, so mask them the same way
            String argLower = argTemp.toLowerCase();
            if (argLower.equals("password=")) {
                sb.append(argTemp);
            } else if (argLower.startsWith("password=")) {
                sb.append("password=xxxxxx");
            } else {
                sb.append(argTemp);
            }

            separator = ", ";
        }

        return sb.toString();
    }

    /**
     * Validates and stores each key=value pair in order; checkIpAndPort is true only for add.
     * Every failed check prints a message and exits 1, so pairs stored before the bad one stay
     * stored.
     */
    private static void storeProxyInformation(AcqHandler acqHandler, String[] values, boolean checkIpAndPort) {
        if (values == null || values.length == 0) {
            logger.error("Invalid argument. No proxy information provided");
            System.out.println("Invalid argument. No proxy information provided");
            System.exit(1);
        }

        if (checkIpAndPort) {
            String singleStringValues = StringUtils.join(values, ',');
            if (!singleStringValues.contains("ip=") || !singleStringValues.contains("port=")) {
                logger.error("IP and port are required for adding proxy");
                System.out.println("IP and port are required for adding proxy!");
                System.exit(1);
            }
        }

        for (String keyValuePair : values) {
            // Every argument must contain "=".
            if (!keyValuePair.contains("=")) {
                logger.error("Invalid argument: " + keyValuePair + ". Separate key and value by '=', i.e., ip=1.2.3.4");
                System.out.println("Invalid argument: " + keyValuePair + ". Separate key and value by '=', i.e., ip=1.2.3.4");
                System.exit(1);
            }

            //split the key value pair to 2(at the first occurance of '='); e.g. key=aa=bb=cc==, split to (key, aa=bb=cc==)
            String[] keyValues = keyValuePair.split("=", 2);

            String key = keyValues[0].trim().toUpperCase();
            String value = null;
            if (keyValues.length == 1) {
                // value can be allowed to empty/null, such as: user password domain
                if ("USER".equals(key)
                        || "PASSWORD".equals(key)
                        || "DOMAIN".equals(key)) {
                    value = "";
                } else {
                    logger.error("Invalid argument: " + keyValuePair + ". Value is empty for " + key.toLowerCase());
                    System.out.println("Invalid argument: " + keyValuePair + ". Value is empty for " + key.toLowerCase());
                    System.exit(1);
                }
            } else {
                value = keyValues[1].trim();
            }
            // Keys other than the five recognised ones fall to the default branch and store
            // nothing.
            switch (key) {
                case "IP":
                    acqHandler.put("proxy_ip", value);
                    break;
                case "PORT":
                    acqHandler.put("proxy_port",  value);
                    break;
                case "USER":
                    // An empty user, password or domain leaves any existing entry untouched. For
                    // example, "user=" in an update keeps the stored user.
                    if (StringUtils.isNotEmpty(value)) {
                        acqHandler.put("proxy_user", value);
                    }
                    break;
                case "PASSWORD":
                    if (StringUtils.isNotEmpty(value)) {
                        acqHandler.put("proxy_password", value);
                    }
                    break;
                case "DOMAIN":
                    if (StringUtils.isNotEmpty(value)) {
                        acqHandler.put("proxy_domain", value);
                    }
                    break;
                default:
                    break;
            }
        }

        System.out.println("Please restart Acquisition Unit");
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
