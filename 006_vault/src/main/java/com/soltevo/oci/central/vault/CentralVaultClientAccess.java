/*
 * Hands out the CentralVaultClient from a provider fixed when the class loads; each getInstance
 * call asks that provider again.
 */
package com.soltevo.oci.central.vault;

/**
 * Entry point to obtain the {@link CentralVaultClient}.
 */
@SuppressWarnings({"all"})
public class CentralVaultClientAccess {
	private CentralVaultClientAccess() {
	}

	private static final CentralVaultClientProvider PROVIDER = HashiCorpVaultClient.getInstance();

	public static CentralVaultClient getInstance() {
		return PROVIDER.getVaultClient();
	}
}
