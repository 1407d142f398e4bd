/*
 * String constants shared across the vault package: a file prefix and the key names for the
 * truststore and keystore passwords.
 */
package com.soltevo.oci.common.vault;

public class VaultConstants {
    public static final String FILE_PREFIX = "vault";
    public static final String TRUSTSTORE_DEFAULT_PASSWORD_KEY = "truststore_password";
    public static final String TRUSTSTORE_PASSWORD_KEY = "truststore_new_password";
    public static final String KEYSTORE_PASSWORD_KEY = "keystore_new_password";
}
