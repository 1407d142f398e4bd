package com.soltevo.oci.dbs;

/**
 * Stand-in for the DBS (database service) credentials record (outside code, not available here).
 */
public class DbCredentials {

	private final String username;
	private final String password;

	public DbCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
