package com.soltevo.oci.common.vault;

/**
 * VaultBuilder starts as INTERNAL and switches to EXTERNAL only through withExternalKeyManagement.
 */
public enum KeyManagementType {

    /**
     * Keys generated and managed by an external key management.
     */
    EXTERNAL,
    /**
     * Keys generated and managed internally.
     */
    INTERNAL;
}
