/*
 * Credentials for fixed accounts, each a name plus a password supplier that reads the vault from a
 * SystemUtil directory on every call. ACQUISITION reads a different vault directory than the other
 * constants.
 */
package com.soltevo.oci.common.util;

import com.soltevo.oci.common.vault.VaultFactory;

import java.util.function.Supplier;

public enum Login {
	DB("root", () -> {return VaultFactory.getVault(SystemUtil.getWildflyVaultDir()).get("root");}),
	INTERNAL(BuiltinUser.INTERNAL.accountName(), () -> {return VaultFactory.getVault(SystemUtil.getWildflyVaultDir()).get(BuiltinUser.INTERNAL.accountName());}),
	DWH_INTERNAL(BuiltinUser.DWH_INTERNAL.accountName(), () -> {return VaultFactory.getVault(SystemUtil.getWildflyVaultDir()).get(BuiltinUser.DWH_INTERNAL.accountName());}),
	COGNOSADMIN(BuiltinUser.COGNOS_ADMIN.accountName(), () -> {return VaultFactory.getVault(SystemUtil.getWildflyVaultDir()).get(BuiltinUser.COGNOS_ADMIN.accountName());}),
	ACQUISITION(BuiltinUser.ACQUISITION.accountName(), () -> {return VaultFactory.getVault(SystemUtil.getAuVaultDir()).get(BuiltinUser.ACQUISITION.accountName());});

	private String account;
	private Supplier<String> password;

	private Login(String account, Supplier<String> password) {
		this.account = account;
		this.password = password;
	}

	public String account() {
		return account;
	}

	public String password() {
		// The supplier runs on each call, so every password request repeats the vault lookup and
		// nothing is cached.
		return password.get();
	}

	/**
	 * The replacement is stored on the enum constant, which is shared across the JVM, so every
	 * later password() call for that constant sees it.
	 */
	public void overrideDefault(Supplier<String> password) {
		this.password = password;
	}
}
