/*
 * Parses a tenant id, a command name and name=value arguments from the command line, runs one read
 * or write through the CentralVaultClient, and prints the result to standard output. main builds
 * the argument map, and the constructor stores it with the tenant id. executeCommand checks the
 * command against its argument count, then dispatches to one handler, which reads those two
 * fields. Usage text goes to standard error, and exit stops the process only when testMode is
 * false.
 */
package com.soltevo.oci.central.vault;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/** Command line interface for Central Vault Client. */
@SuppressWarnings("all")
public class CLI {
	private static final String PRINT_MYSQL_CREDS_COMMAND = "print_mysql_creds";
	private static final String UPDATE_MYSQL_CREDS_COMMAND = "update_mysql_creds";
	private static final String CREATE_MYSQL_CREDS_COMMAND = "create_mysql_creds";
	private static final String PRINT_REDIS_SECRET_COMMAND = "print_redis_secret";
	private static final String CREATE_REDIS_SECRET_COMMAND = "create_redis_secret";
	public static final String REDIS_KEYS_PREFIX = "REDIS_";
	private static final String PRINT_DWH_REPORTING_DB2_SECRET_COMMAND = "print_dwh_reporting_db2_secret";
	private static final String PRINT_SMTP_CREDS_COMMAND = "print_smtp_creds";
	private static final String USER_NAME_ARG = "user_name";
	private static final String PASSWORD_ARG = "password";
	private static final String URI_ARG = "uri";
	/**
	 * Names accepted before the '=' of an argument; any other name makes isValidCommand reject the
	 * whole call.
	 */
	private static final Set<String> VALID_ARGS = Sets.newHashSet(USER_NAME_ARG, PASSWORD_ARG, URI_ARG);
	// CentralVaultClient is created here because all the commands require it.
	@SuppressWarnings("PMD.LinguisticNaming")
	private CentralVaultClient centralVaultClient = CentralVaultClientAccess.getInstance();
	private String tenantId;
	/**
	 * Name-to-value pairs from the arguments after the command. A repeated name keeps only its
	 * last value, so it counts once toward the size checks in isValidCommand.
	 */
	private Map<String, String> nameValueArgs;

	/**
	 * When true, exit returns instead of stopping the JVM, so the statements after an exit call
	 * still run.
	 */
	@SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
	static boolean testMode = false;

	private CLI(String tenantId, Map<String, String> argsMap) {

		this.tenantId = tenantId;
		this.nameValueArgs = argsMap;
	}

	private static void printUsage() {

		System.err.println("\nUsage");
		System.err.println("------");
		System.err.println("java -jar central-vault-client.jar <tenant_id> <command> <name_value_args...>\n");

		System.err.println("Command");
		System.err.println("-------");
		System.err.println(String.format("%s - prints tenant's MySQL credentials", PRINT_MYSQL_CREDS_COMMAND));
		System.err.println(String.format("%s - update tenant's MySQL credentials", UPDATE_MYSQL_CREDS_COMMAND));
		System.err.println(String.format("%s - create tenant's MySQL credentials\n", CREATE_MYSQL_CREDS_COMMAND));
		System.err.println(String.format("%s - print Redis secret for cluster\n", PRINT_REDIS_SECRET_COMMAND));
		System.err.println(String.format("%s - create Redis secret for cluster\n", CREATE_REDIS_SECRET_COMMAND));
		System.err.println(String.format("%s - print smtp credentials for cluster\n", PRINT_SMTP_CREDS_COMMAND));

		System.err.println(String.format("%s - prints tenant's dwh reporting db2 secret",
				PRINT_DWH_REPORTING_DB2_SECRET_COMMAND));

		System.err.println("Name value args (name=value)");
		System.err.println("----------------------------");
		System.err.println(USER_NAME_ARG);
		System.err.println(PASSWORD_ARG);
	}

	/**
	 * Accepts a command only when two things hold: its argument count matches, and every name is
	 * in VALID_ARGS. The print commands take 0 arguments, except print_redis_secret, which takes
	 * 1; the MySQL update and create take 2, and create_redis_secret takes 3. Only the count and
	 * membership are checked, not which of the valid names were given. Example: update_mysql_creds
	 * user_name=a password=b has size 2 with both names valid, so it returns true.
	 */
	private boolean isValidCommand(String command) {
		boolean validArgs = nameValueArgs.keySet().stream().allMatch(a -> VALID_ARGS.contains(a));
		boolean validCommand = false;
		if (PRINT_MYSQL_CREDS_COMMAND.equals(command) && nameValueArgs.size() == 0) {
			validCommand = true;
		} else if (UPDATE_MYSQL_CREDS_COMMAND.equals(command) && nameValueArgs.size() == 2) {
			validCommand = true;
		} else if (CREATE_MYSQL_CREDS_COMMAND.equals(command) && nameValueArgs.size() == 2) {
			validCommand = true;
		} else if (PRINT_REDIS_SECRET_COMMAND.equals(command) && nameValueArgs.size() == 1) {
			validCommand = true;
		} else if (CREATE_REDIS_SECRET_COMMAND.equals(command) && nameValueArgs.size() == 3) {
			validCommand = true;
		} else if (PRINT_SMTP_CREDS_COMMAND.equals(command) && nameValueArgs.size() == 0) {
			validCommand = true;
		} else if (PRINT_DWH_REPORTING_DB2_SECRET_COMMAND.equals(command) && nameValueArgs.size() == 0) {
			validCommand = true;
		}
		return validCommand && validArgs;
	}

	private void executeCommand(String command) throws CentralVaultClientException {

		// Validation comes before the switch, so each handler runs only with the argument count
		// its command needs.
		if (!isValidCommand(command)) {
			printUsage();
			exit(1);
		} else {
			switch (command) {
			case PRINT_MYSQL_CREDS_COMMAND:
				printMySQLCreds();
				break;
			case UPDATE_MYSQL_CREDS_COMMAND:
				updateMySQLCreds();
				break;
			case CREATE_MYSQL_CREDS_COMMAND:
				createMySQLCreds();
				break;
			case PRINT_REDIS_SECRET_COMMAND:
				printRedisSecret();
				break;
			case CREATE_REDIS_SECRET_COMMAND:
				createRedisSecret();
				break;
			case PRINT_SMTP_CREDS_COMMAND:
				printSmtpCreds();
				break;
			case PRINT_DWH_REPORTING_DB2_SECRET_COMMAND:
				printDwhReportingDb2Secret();
				break;
			default:
				printUsage();
				exit(1);
			}
		}
	}

	private static void exit(int status) {

		if (!testMode) {
			System.exit(status);
		}
	}

	private void updateMySQLCreds() throws CentralVaultClientException {

		// createInstance receives the tenant id, then the password, then the user name;
		// createMySQLCreds uses the same order.
		TenantSecret tenantSecret = TenantSecret.createInstance(tenantId, nameValueArgs.get(PASSWORD_ARG),
				nameValueArgs.get(USER_NAME_ARG));
		centralVaultClient.updateSecret(tenantSecret);
		System.out.println("Done.");
	}

	private void printMySQLCreds() throws CentralVaultClientException {

		TenantSecret tenantSecret = centralVaultClient.getSecret(tenantId);
		// If no secret is found, an instance with null password and user name takes its place, so
		// both output lines still print.
		if (tenantSecret == null) {
			tenantSecret = TenantSecret.createInstance(tenantId, null, null);
		}
		System.out.println(String.format("UserName:%s\nPassword:%s", tenantSecret.getMysqlUserName(),
				tenantSecret.getMysqlPassword()));
	}

	private void createMySQLCreds() throws CentralVaultClientException {

		TenantSecret tenantSecret = TenantSecret.createInstance(tenantId, nameValueArgs.get(PASSWORD_ARG),
				nameValueArgs.get(USER_NAME_ARG));
		centralVaultClient.createSecret(tenantSecret);
		System.out.println("Done.");
	}

	private void printRedisSecret() throws CentralVaultClientException {

		// The Redis entry is named by the user_name value with REDIS_ in front. For example,
		// user_name=cache1 reads REDIS_cache1, the same key createRedisSecret writes.
		JSONObject value = centralVaultClient.getGlobalSecretObject(REDIS_KEYS_PREFIX + nameValueArgs.get(USER_NAME_ARG));
		String secret = null;
		String uri = null;
		// A missing object or field leaves the variable null, which String.format prints as the
		// text null.
		if (value != null && value.containsKey(PASSWORD_ARG)) {
			secret = value.get(PASSWORD_ARG).toString();
		}
		if (value != null && value.containsKey(URI_ARG)) {
			uri = value.get(URI_ARG).toString();
		}
		System.out.println(String.format("Password:%s\nURI:%s", secret, uri));
	}

	private void printSmtpCreds() throws CentralVaultClientException {
		String value = centralVaultClient.getSMTPCredentails();
		String smtpUsername = null;
		String smtpPassword = null;
		if (value != null) {
			// The stored value must be a user and a password joined by one colon. "mailer:pw"
			// splits into two parts and both print. "a:b:c" gives three parts, and "mailer:" gives
			// one because split drops trailing empty strings; in both cases each field prints
			// null.
			String[] creds = value.split(":");
			if (creds.length == 2) {
				smtpUsername = creds[0];
				smtpPassword = creds[1];
			}
		}
		System.out.println(String.format("Username:%s\nPassword:%s", smtpUsername, smtpPassword));
	}

	private void createRedisSecret() throws CentralVaultClientException {

		// Stores password and uri in one JSON object. The user_name value only forms the key and
		// is not placed inside the object.
		JSONObject value = new JSONObject();
		value.put(PASSWORD_ARG, nameValueArgs.get(PASSWORD_ARG));
		value.put(URI_ARG, nameValueArgs.get(URI_ARG));

		centralVaultClient.setGlobalSecretObject(REDIS_KEYS_PREFIX + nameValueArgs.get(USER_NAME_ARG), value);
		System.out.println("Done.");
	}

	private void printDwhReportingDb2Secret() throws CentralVaultClientException {
		// The tenant id is passed as the type argument of getDwhReportingDb2Secret.
		String value = centralVaultClient.getDwhReportingDb2Secret(tenantId);
		System.out.println(String.format("db2secret:%s", value));
	}

	public static void main(String[] args) throws CentralVaultClientException {
		// Tenant id and command are the first two arguments; with fewer, usage is printed and exit
		// is called with status 1.
		if (args == null || args.length < 2) {
			printUsage();
			exit(1);
		}

		String tenantId = args[0];
		String command = args[1];
		Map<String, String> nvArgs = new HashMap<>();
		if (args.length > 2) {
			for (int i = 2; i < args.length; i++) {
				// split only at the first '=' so values may contain '='
				String[] nv = args[i].split("=", 2);
				// With the two-part split, password=a=b stores name password with value a=b.
				nvArgs.put(nv[0], nv[1]);
			}
		}
		// executeCommand calls exit(1) itself on invalid input. A CentralVaultClientException it
		// throws leaves main before exit(0) runs.
		CLI cli = new CLI(tenantId, nvArgs);
		cli.executeCommand(command);
		exit(0);
	}
}
