/*
 * Operations each vault-owning node supplies to the command-line tool for backing up, restoring,
 * resetting and upgrading its vault.
 */
package com.soltevo.oci.security.tool.handlers;

import java.nio.file.Path;

public interface NodeHandler {
    Path getVaultDir();

    String getBackupPrefix();

    void restoreVault(Path vaultBackupPath) throws Exception;

    void resetVault() throws Exception;

    Path getBackupRootDir();

    String serviceName();

    void upgrade(Path vaultBackupPath) throws Exception;
}
