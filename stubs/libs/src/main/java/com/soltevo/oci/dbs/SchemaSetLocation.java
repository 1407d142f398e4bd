package com.soltevo.oci.dbs;

/**
 * Stand-in for the DBS (database service) answer where a tenant's schema set lives (outside code,
 * not available here): its credentials and its read-write cluster.
 */
public class SchemaSetLocation {

	private final DbCredentials credentials;
	private final String readWriteCluster;

	public SchemaSetLocation(DbCredentials credentials, String readWriteCluster) {
		this.credentials = credentials;
		this.readWriteCluster = readWriteCluster;
	}

	public DbCredentials getCredentials() {
		return credentials;
	}

	public String getReadWriteCluster() {
		return readWriteCluster;
	}
}
