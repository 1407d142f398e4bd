/*
 * Produces JDBC connections whose opening is deferred: both public factories build a per-call
 * helper and hand it to PrefixConnection.lazy together with a callback that closes the helper. The
 * helper is backed either by a DataSource (passed in or looked up over JNDI) or by DriverManager,
 * using tenant credentials from a central vault or a DBS lookup. It opens its connection on the
 * first getConnection call and reuses it until close marks it closed. When the debug system
 * property is true, a per-thread stack of creation call stacks tracks open helpers, and a factory
 * call fails once four are open on that thread. Static close overloads release JDBC resources and
 * log failures rather than throw them.
 */
package com.soltevo.oci.platform.common.table;

import com.soltevo.oci.central.vault.CentralVaultClientAccess;
import com.soltevo.oci.central.vault.TenantSecret;
import com.soltevo.oci.dbs.DbCredentials;
import com.soltevo.oci.dbs.DbsClient;
import com.soltevo.oci.dbs.DbsClientException;
import com.soltevo.oci.dbs.SchemaSetLocation;
import com.soltevo.oci.platform.common.util.Assert;
import com.soltevo.oci.properties.ContainerInjectedProperties;
import com.seldania.commons.table.DbConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Stack;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ConnectionHelper {

	private static final Logger logger = LogManager.getLogger(ConnectionHelper.class);

	/**
	 * Number of unclosed helpers on one thread at which checkReferenceCount refuses a new one;
	 * with four traces pushed, the fifth factory call throws.
	 */
	private static final int THRESHOLD = 4;

	/**
	 * Read once at class load; when false, reference tracking and the open and close debug logging
	 * are all skipped.
	 */
	private static final boolean isDebugEnabled = Boolean
			.parseBoolean(
				System.getProperty("com.seldania.sanscreen.util.table.connection.helper", "false"));

	/**
	 * Opened on the first getConnection call and returned on later calls; close only drops this
	 * reference.
	 */
	private Connection connection;

	private boolean closed = false;

	/**
	 * While debug is on, holds a Stack of StackTraceElement arrays, one per open helper on this
	 * thread; it is removed when empty, so idle threads keep no value.
	 */
	private static ThreadLocal<Object> referenceCount = new ThreadLocal<>();

	public static Connection newConnectionNoEjb() {
		// The check runs before a helper is constructed, so the helper about to be created is not
		// counted yet.
		checkReferenceCount();
		// JNDI is chosen unless no.jndi is set to something other than false (case-insensitive);
		// for example, no.jndi=true selects the DriverManager path.
		final boolean useJNDI = "false".equalsIgnoreCase(System.getProperty("no.jndi", "false"));
		final ConnectionHelper connectionHelper = useJNDI ? newJndiContext(null) : newJdbcContext();
		return getLazyPrefixConnection(connectionHelper);
	}

	public static Connection newConnection(DataSource dataSource) {
		checkReferenceCount();
		Assert.isNotNull(dataSource, "DataSource cannot be null");
		return getLazyPrefixConnection(newJndiContext(dataSource));
	}

	private static Connection getLazyPrefixConnection(ConnectionHelper connectionHelper) {
		// The first lambda returns the helper's connection with a null exception, or a null
		// connection with the caught SQLException; the second closes the helper, which also pops
		// its debug trace.
		return PrefixConnection.lazy(() -> {
			Connection connection = null;
			SQLException exception = null;
			try {
				connection = connectionHelper.getConnection();
			} catch (SQLException e) {
				exception = e;
			}
			return new ImmutablePair<Connection, SQLException>(connection, exception);
		}, () -> {
			connectionHelper.close();
			return true;
		});
	}

	private static void checkReferenceCount() {
		if (isDebugEnabled) {
			boolean leaked = false;
			String errMessage = null;
			if (referenceCount.get() != null) {
				@SuppressWarnings("unchecked") Stack<StackTraceElement[]>
						stack = (Stack<StackTraceElement[]>) referenceCount.get();
				// Only the size decides the failure; the traces are used only to build the
				// message.
				if (stack.size() >= THRESHOLD) {
					errMessage = formatErrorMessage(stack);
					leaked = true;
				}
			}
			if (leaked) {
				logger.error(errMessage);
				// Without this, the stack would stay at the threshold and every later factory call
				// on the thread would also throw until enough closes popped it.
				referenceCount.remove(); // Clear the state.
				throw new IllegalStateException(errMessage);
			}
		}
	}

	private static void incReferenceCount() {
		if (isDebugEnabled) {
			// Record the calling stack of each opened helper.
			@SuppressWarnings("unchecked") Stack<StackTraceElement[]>
					stack = (Stack<StackTraceElement[]>) referenceCount.get();
			if (stack == null) {
				stack = new Stack<StackTraceElement[]>();
			}
			// Called from each concrete helper's constructor and paired with the pop in close.
			stack.push(getStackTrace());
			referenceCount.set(stack);
		}
	}

	private static void decReferenceCount() {
		if (isDebugEnabled) {
			@SuppressWarnings("unchecked") Stack<StackTraceElement[]>
					stack = (Stack<StackTraceElement[]>) referenceCount.get();
			if (stack != null) {
				// Pops the newest trace whichever helper is closing, so the stack tracks how many
				// helpers are open, not which ones.
				stack.pop();
				if (stack.isEmpty()) {
					referenceCount.remove();
				}
			}
		}
	}

	private static ConnectionHelper newJndiContext(DataSource ds) {
		if (ds != null) {
			return new JndiConnectionHelper(ds);
		}
		try {
			Context context = new InitialContext();
			// Any failure, including a ClassCastException when the bound object is not a
			// DataSource, becomes an IllegalStateException.
			ds = (DataSource) context.lookup(JndiConnectionHelper.DATASOUCE_JNDI_NAME);
			return new JndiConnectionHelper(ds);

		} catch (Exception e) {
			throw new IllegalStateException("Failed to create ConnectionHelper", e);
		}
	}

	private static ConnectionHelper newJdbcContext() {

		try {
			// The driver class comes from the JDBC_DRIVER property, defaulting to the MariaDB
			// driver; loading it lets the driver register with DriverManager.
			String JDBC_DRIVER = System.getProperty("JDBC_DRIVER", "org.mariadb.jdbc.Driver");
			// Load the driver
			Class.forName(JDBC_DRIVER);

		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}

		// Set JDBC connection details.
		final String tenantId = ContainerInjectedProperties.getString("OCI_TENANT_ID", System.getProperty("tenant.id"));
		final String jdbcUser, jdbcPassword, jdbcDbName;

		// An absent or false TENANT_USE_DBS selects the vault branch; otherwise credentials come
		// from the DBS schema-set location.
		if (!ContainerInjectedProperties.getBoolean("TENANT_USE_DBS", "false")) {
			// System properties take priority over the tenant secret
			try {
				final TenantSecret tenantSecret = CentralVaultClientAccess.getInstance().getSecret(tenantId);
				jdbcUser = System.getProperty("JDBC_USER", tenantSecret.getMysqlUserName());
				jdbcPassword = System.getProperty("JDBC_PASSWORD", tenantSecret.getMysqlPassword());
				jdbcDbName = System.getProperty("JDBC_DB_NAME", DbConfig.getSanscreenDbName());
			} catch (Exception e) {
				throw new IllegalStateException("Unable to get tenant secret from central vault", e);
			}
		} else {
			try {
				DbsClient dbsClient = new DbsClient();
				SchemaSetLocation schemaSetLocation = dbsClient.getLocation(tenantId);
				// A null location or null credentials is rejected before anything is read; the
				// read-write cluster value is then used as the database name.
				if ((schemaSetLocation == null) || (schemaSetLocation.getCredentials() == null)) {
					throw new IllegalStateException("Failed to retrieve location for schema set " + tenantId);
				}
				final DbCredentials dbCredentials = schemaSetLocation.getCredentials();
				jdbcUser = dbCredentials.getUsername();
				jdbcPassword = dbCredentials.getPassword();
				jdbcDbName = schemaSetLocation.getReadWriteCluster();
			} catch (DbsClientException e) {
				throw new IllegalStateException("Failed to retrieve database credentials for schema set " + tenantId);
			}
		}

		// Host resolution order: the JDBC_HOST property, then the OCI_MYSQL_HOST property, then
		// the OCI_MYSQL_HOST environment variable.
		String jdbcHost = System.getProperty("JDBC_HOST",
				System.getProperty("OCI_MYSQL_HOST", System.getenv("OCI_MYSQL_HOST")));
		// A JDBC_URL property replaces the whole URL; otherwise the URL is built from the resolved
		// host and database name.
		final String jdbcUrl = System.getProperty("JDBC_URL", "jdbc:mysql://" + jdbcHost + "/" +
				jdbcDbName + "?useSSL=true&amp;requireSSL=true&amp;verifyServerCertificate=true&amp;"
				+ "trustServerCertificate=false&amp;user=root&amp;password=");

		// The credentials and SSL flags travel as connection properties passed to DriverManager
		// alongside the URL.
		Properties jdbcProps = new Properties();
		jdbcProps.put("user", jdbcUser);
		jdbcProps.put("password", jdbcPassword);
		jdbcProps.put("useSSL", "true");
		jdbcProps.put("requireSSL", "true");
		jdbcProps.put("verifyServerCertificate", "true");
		jdbcProps.put("trustServerCertificate", "false");
		// This system property is process-wide and is set again each time a JDBC helper is built.
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		return new JdbcConnectionHelper(jdbcUrl, jdbcProps);
	}

	private static class JndiConnectionHelper extends ConnectionHelper {

		/**
		 * Used only when newJndiContext gets no DataSource.
		 */
		static final String DATASOUCE_JNDI_NAME = "java:jboss/datasources/seldania_pool";

		private DataSource ds;

		JndiConnectionHelper(DataSource ds) {
			super();
			this.ds = ds;
			incReferenceCount();
		}

		@Override
		protected Connection doGetConnection() throws SQLException {
			return ds.getConnection();
		}
	}

	private static class JdbcConnectionHelper extends ConnectionHelper {

		private String jdbcUrl;
		private Properties jdbcProps;

		JdbcConnectionHelper(String jdbcUrl, Properties jdbcProps) {
			super();
			this.jdbcUrl = jdbcUrl;
			this.jdbcProps = jdbcProps;
			incReferenceCount();
		}

		@Override
		protected Connection doGetConnection() throws SQLException {
			return DriverManager.getConnection(jdbcUrl, jdbcProps);
		}
	}

	protected abstract Connection doGetConnection() throws SQLException;

	/**
	 * Called by the lazy supplier built in getLazyPrefixConnection.
	 */
	Connection getConnection() throws SQLException {

		// After close, the helper refuses to reopen rather than silently creating a new
		// connection.
		if (closed) {
			throw new IllegalStateException("ConnectionHelper has already been closed!");
		}

		if (connection == null) {
			connection = doGetConnection();
			if (isDebugEnabled) {
				// The hashCode lets this open message be matched with the close message logged by
				// close(Connection).
				logger.debug(() -> "open Connection(" + connection.hashCode() + "): " + getStackTraceInfo());
			}
		}

		return connection;
	}

	private static String formatErrorMessage(Stack<StackTraceElement[]> stack) {
		StringBuilder builder = new StringBuilder();
		// Iterates the Stack in push order, so the oldest open helper's trace comes first.
		builder.append("Call stack exceeds threashold, most recent calling stacking follows\n");
		for (StackTraceElement[] stackTraceElements : stack) {
			builder.append("########## Start of the calling stack ##########\n");
			for (StackTraceElement stackTraceElement : stackTraceElements) {
				builder.append("\t");
				builder.append(stackTraceElement.toString());
				builder.append("\n");
			}
			builder.append("########## End of the calling stack ##########\n");
			builder.append("\n");
		}
		return builder.toString();
	}

	private static StackTraceElement[] getStackTrace() {
		return Thread.currentThread().getStackTrace();
	}

	private static String getStackTraceInfo() {
		// The first element belongs to java.lang.Thread and is skipped by the java. prefix test;
		// the result is the first frame outside the JDK, this class, TransactionContext and
		// proxies.
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for (StackTraceElement se : stackTraceElements) {
			String className = se.getClassName();
			if (!className.startsWith("java.") && !className.contains("table.ConnectionHelper")
					&& !className.contains("server.TransactionContext") && !className.contains("$Proxy")) {
				return className + "(" + se.getLineNumber() + ")";
			}
		}
		// Fallback used when every frame is filtered out.
		return ConnectionHelper.class.getSimpleName();
	}

	/**
	 * Drops the cached connection without calling its close method, and pops one debug trace.
	 */
	void close() {
		connection = null;
		closed = true;
		decReferenceCount();
	}

	public static void close(Connection connection) {
		if (connection != null) {
			try {
				// The hash is captured before closing so the debug message can still report it
				// afterwards.
				int hash = connection.hashCode();
				connection.close();
				if (isDebugEnabled) {
					logger.debug(() -> "close Connection(" + hash + "): " + getStackTraceInfo());
				}
			} catch (Exception e) {
				// Any Exception is logged, not rethrown, so a failed close does not propagate to
				// the caller.
				logger.error("Failed to close connection", e);
			}
		}
	}

	public static void close(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (java.sql.SQLException e) {
				logger.error("Failed to close result set", e);
			}
		}
	}

	public static void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (java.sql.SQLException e) {
				logger.error("Failed to close statement", e);
			}
		}
	}

	@Deprecated
	public static void close(Statement statement, ResultSet resultSet, Connection connection) {
		// Closes in dependency order: result set, then statement, then connection.
		close(resultSet);
		close(statement);
		close(connection);
	}

	/**
	 * Closes in argument order; a null array is a no-op, and null elements and objects of other
	 * types are ignored.
	 */
	public static void close(Object... objs) {
		if (objs != null) {
			for (Object obj : objs) {
				if (obj instanceof ResultSet) {
					close((ResultSet) obj);
				} else if (obj instanceof Statement) {
					close((Statement) obj);
				} else if (obj instanceof Connection) {
					close((Connection) obj);
				}
			}
		}
	}

}
