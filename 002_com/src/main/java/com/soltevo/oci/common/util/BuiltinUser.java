/*
 * Fixed accounts, each pairing a login name with a flag for accounts used only for communication;
 * fromAccountName maps a name back to its constant.
 */
package com.soltevo.oci.common.util;

/**
 * A set of built-in user accounts
 */
public enum BuiltinUser {
	
	GUEST("guest", false),
	ADMIN("admin", false),
	USER("user", false),
	ACQUISITION("acquisition", true),
	SUPER("oadmin", false),
	INTERNAL("_internal", true),
	DWH_INTERNAL("dwh_internal", true),
	COGNOS_ADMIN("cognos_admin", true);

	private String accountName;
	private boolean commOnlyAccount; // true for accounts used only for communication

	BuiltinUser(String accountName, boolean commAccount) {
		this.accountName = accountName;
		this.commOnlyAccount = commAccount;
	}
	
	public String accountName() {
		return this.accountName;
	}

	/**
	 * Linear, exact and case-sensitive match over all constants; an unknown name returns null, and
	 * so does a null name, because equals is called on the constant's own name.
	 */
	public static BuiltinUser fromAccountName(String accountName) {
		for (BuiltinUser builtInUser : BuiltinUser.values()) {
			if (builtInUser.accountName.equals(accountName)) {
				return builtInUser;
			}
		}
		return null;
	}

	public boolean isCommOnlyAccount() {
		return commOnlyAccount;
	}
}
