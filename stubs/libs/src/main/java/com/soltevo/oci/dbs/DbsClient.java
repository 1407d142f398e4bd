package com.soltevo.oci.dbs;

import com.soltevo.oci.properties.ContainerInjectedProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the DBS (database service) client (outside code, not available here).
 *
 * The DBS service is not reachable from here; this client answers from settings that point at
 * this machine's MariaDB (system property, or the environment variable in upper case with '_'):
 * dbs.jdbc.url (default jdbc:mariadb://127.0.0.1:3306/), dbs.username (default root),
 * dbs.password (default empty) and dbs.read.write.cluster (default t&lt;tenant with '-' as
 * '_'&gt;_sanscreen, the tenant's database name).
 */
public class DbsClient {

	public SchemaSetLocation getLocation(String tenantId) throws DbsClientException {
		if (tenantId == null) {
			throw new DbsClientException("No schema set for a null tenant", null);
		}
		return new SchemaSetLocation(
				new DbCredentials(ContainerInjectedProperties.getString("dbs.username", "root"),
						ContainerInjectedProperties.getString("dbs.password", "")),
				ContainerInjectedProperties.getString("dbs.read.write.cluster",
						"t" + tenantId.replaceAll("-", "_") + "_sanscreen"));
	}

	/**
	 * Drops the tenant's schema so it can be set up again. Fails when the schema does not exist.
	 */
	public void resetSchema(String tenantId, String schema) throws DbsClientException {
		final DbCredentials credentials = getLocation(tenantId).getCredentials();
		try (Connection connection = DriverManager.getConnection(
				ContainerInjectedProperties.getString("dbs.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/"),
				credentials.getUsername(), credentials.getPassword());
				Statement statement = connection.createStatement()) {
			statement.executeUpdate("DROP DATABASE `" + schema.replace("`", "``") + "`");
		} catch (SQLException e) {
			throw new DbsClientException("Failed to reset schema " + schema + " of tenant " + tenantId, e);
		}
	}
}
