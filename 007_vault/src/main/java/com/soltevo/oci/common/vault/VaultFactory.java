/*
 * Static entry point that gives callers a Vault backed by a new VaultImpl for the given directory.
 */
package com.soltevo.oci.common.vault;

import java.nio.file.Path;

/**
 * This class is to get an instance of target {@code Vault}.
 */
public class VaultFactory {

    /**
     * Returns an instance of {@code Vault}
     * @param vaultDir a vault directory in which a {@code VaultImpl} will be created
     * @return {@code VaultImpl} instance of {@code Vault}
     */
    public static Vault getVault(Path vaultDir) {
        // Each call creates a separate instance, and none is cached.
        return new VaultImpl(vaultDir);
    }
}
