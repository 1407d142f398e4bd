package com.soltevo.oci.common.vault;

import java.io.File;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Map;
import java.util.Set;

/**
 * Interface for accessing and managing an OCI vault used to store and manage sensitive data.
 */
public interface Vault {
    /**
     * Prefix used to indicate vault attributes used for key management.
     */
    String KM_ATTR_PREFIX = "KM_";

    /**
     * Name of attribute that stores the type of key management used in the vault.
     */
    String ATTR_KEY_MANAGEMENT_TYPE = KM_ATTR_PREFIX + "TYPE";

    /**
     * Name of attribute that stores the id of the private key given by the external key management.
     */
    String ATTR_PRIVATE_KEY_ID = KM_ATTR_PREFIX + "PRIVATE_KEY_ID";

    /**
     * Name of attribute that stores the id of the public key given by the external key management.
     */
    String ATTR_PUBLIC_KEY_ID = KM_ATTR_PREFIX + "PUBLIC_KEY_ID";

    /**
     * Name of attribute that stores the public key material.
     */
    String ATTR_PUBLIC_KEY = KM_ATTR_PREFIX + "PUBLIC_KEY";

    /**
     * Name of attribute that stores absolute path to the script used to retrieve a key from the external key
     * management.
     */
    String ATTR_KEY_RETRIEVAL_SCRIPT = KM_ATTR_PREFIX + "KEY_RETRIEVAL_SCRIPT";

    /**
     * Hash of the contents of the script file to use to retrieve encryption key from external key management.
     */
    String ATTR_KEY_RETRIEVAL_SCRIPT_HASH = KM_ATTR_PREFIX + "KEY_RETRIEVAL_SCRIPT_HASH";

    /**
     * Configure external key management in the vault
     *
     * @param publicKeyId the id of the public key, used to call the key retrieval script.
     * @param privateKeyId the id of the private key, used to call the key retrieval script.
     * @param retrievalScript absolute path to the file containing the script to retrieve the keys.
     * @param retrievalScriptHash SHA3-256 hash of the script file, used to validate if the script was
     *                            tampered with.
     */
    void configureExternalKeyManagementType(String publicKeyId, String privateKeyId, File retrievalScript,
                                            String retrievalScriptHash);

    /**
     * Sets the key retrieval script file in vault's properties, required for external key management type.
     *
     * @param externalKeyRetrievalScript the key retrieval script file.
     */
    void setExternalKeyRetrievalScript(File externalKeyRetrievalScript);

    /**
     * @return the file containing the key retrieval script.
     */
    File getExternalKeyRetrievalScript();

    /**
     * @return the SHA3-256 hash of the contents of the script file.
     */
    String getExternalKeyRetrievalScriptHash();

    /**
     * @return the id of the public key.
     */
    String getPublicKeyId();

    /**
     * @return the id of the private key.
     */
    String getPrivateKeyId();

    /**
     * @return the key management type: INTERNAL or EXTERNAL.
     */
    KeyManagementType getKeyManagementType();

    /**
     * Store key/value pair in the vault.
     *
     * @param key     key of the key/value pair.
     * @param value   value of the key/value pair.
     */
    void store(String key, String value);

    /**
     * Return the value of the attribute stored in the vault.
     *
     * @param key key of the attribute.
     * @return Return the value of the attribute.
     * @throws VaultException if the key does not exist.
     */
    String get(String key);

    /**
     * Find an attribute by key in the vault.
     *
     * @param key key of the attribute.
     * @return Return the value of the attribute or null if it's does not exists in the vault.
     */
    String find(String key);

    /**
     * Encrypt data using a public key from the vault.
     *
     * @param data data to encrypt.
     * @return return encrypted data.
     */
    String encrypt(String data);

    /**
     * Decrypt data using a private key from the vault.
     *
     * @param encryptedData data to decrypt.
     * @return return decrypted data.
     */
    String decrypt(String encryptedData);

    /**
     * @return public key associated with this vault.
     */
    PublicKey getPublicKey();

    /**
     * Exports key pair stored in the vault in PEM and JKS format where jks is an key store that holds only the
     * keys from the vault, if necessary store password is saved in a separate file and both files are zipped into a
     * single zip file at the location specified in vaultZipFile.
     * @param exportDirectory directory for temporary files.
     * @param vaultZipFile output file in zip format.
     * @param storePass password to protect the JKS file.
     */
    void exportKeyPair(Path exportDirectory, Path vaultZipFile, String storePass);

    /**
     * Returns the vault's settings as a map keyed by name.
     */
    Map<String, Object> configuration();

    /**
     * Entries whose names start with KM_ATTR_PREFIX hold key-management settings rather than
     * stored user values.
     */
    Set<String> listKeys();
    /**
     * Reloads the vault's contents from its backing store.
     */
    void reload();
    /**
     * Removes the entry stored under the given key.
     */
    void remove(String key);
}
