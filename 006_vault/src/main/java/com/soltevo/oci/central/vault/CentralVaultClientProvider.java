package com.soltevo.oci.central.vault;

/**
 * Provider for {@link CentralVaultClient}.
 */
interface CentralVaultClientProvider {
	/**
	 * @return {@link CentralVaultClient}.
	 */
	CentralVaultClient getVaultClient();
}
