package com.soltevo.oci.common.vault;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.picketbox.plugins.vault.PicketBoxSecurityVault;

/**
 * This class generates a new vault (KeyStore).
 */
public class VaultBuilder {

    /** Directory in which a new vault will be created. */
    private final Path vaultDir;
    /** Vault's keystore password. */
    private String keyStorePassword;
    /** JAVA_HOME directory. */
    private final File javaHomeDir;
    /** Type of key management used in the vault */
    private KeyManagementType keyManagementType = KeyManagementType.INTERNAL;
    /** Private key id in external key management. */
    private String privateKeyId;
    /** Public key id in external key management. */
    private String publicKeyId;
    /** Script used to retrieve keys in external key management. */
    private File keyRetrievalScript;
    /** Hash of key retrieval script used in external key management. */
    private String keyRetrievalScriptHash;


    /**
     * Key management defaults to INTERNAL. Call withExternalKeyManagement before build to switch
     * to EXTERNAL.
     */
    public VaultBuilder(Path vaultDir, File javaHomeDir) {
        this.vaultDir = vaultDir;
        this.javaHomeDir = javaHomeDir;
    }

    /**
     * Sets external key management properties.
     *
     * @param publicKeyId id of public key to be retrieved from external key management.
     * @param privateKeyId id of private key to be retrieved from external key management.
     * @param keyRetrievalScript script file to be called to retrieve the external keys from an external key
     *                           management.
     * @param keyRetrievalScriptHash hash of the script file to validate if it's been tampered with.
     * @return the vault builder instance.
     */
    public VaultBuilder withExternalKeyManagement(String publicKeyId, String privateKeyId, File keyRetrievalScript,
                                                  String keyRetrievalScriptHash) {
        // Only records the settings. The script, hash and key ids are not checked here.
        this.keyRetrievalScriptHash = keyRetrievalScriptHash;
        this.keyManagementType = KeyManagementType.EXTERNAL;
        this.publicKeyId = publicKeyId;
        this.privateKeyId = privateKeyId;
        this.keyRetrievalScript = keyRetrievalScript;
        return this;
    }

    /**
     * Copies the settings from an existing vault. get throws VaultException when a key id
     * attribute is absent, so the source vault must already use external key management.
     */
    public VaultBuilder withExternalKeyManagement(Vault currentVault) {
        return withExternalKeyManagement(
                currentVault.get(Vault.ATTR_PUBLIC_KEY_ID),
                currentVault.get(Vault.ATTR_PRIVATE_KEY_ID),
                currentVault.getExternalKeyRetrievalScript(),
                currentVault.getExternalKeyRetrievalScriptHash());
    }

    /**
     * @return returns vault
     * @throws Exception any exception generating the keystore
     */
    public Vault build() throws Exception {
        // Order matters: createVault sets keyStorePassword, which storeKeyPair passes to keytool.
        // The vault is opened only after the key pair exists.
        createVault();
        storeKeyPair();
        Vault vault;
        if (keyManagementType == KeyManagementType.INTERNAL) {
            vault = VaultFactory.getVault(vaultDir);
        } else {
            vault = VaultFactory.getVault(vaultDir);
            // External settings are applied to a vault that already holds the generated internal
            // key pair.
            vault.configureExternalKeyManagementType(publicKeyId, privateKeyId, keyRetrievalScript, keyRetrievalScriptHash);
        }
        return vault;
    }

    /**
     * Creates vault.
     * @throws Exception any exception creating vault.
     */
    public void createVault() throws Exception {

//        Create vault's directory
        vaultDir.toFile().mkdirs();

//        Create keystore properties
        keyStorePassword = new BigInteger(130, new SecureRandom()).toString(32);
        // The password is 130 random bits written in base 32, so it has at most 26 characters (130
        // / 5). Each call makes a new one.
        VaultOptionsBuilder vaultOptionsBuilder = new VaultOptionsBuilder(vaultDir)
                .keyStorePassword(keyStorePassword)
                .create();

//        Create the vault
        PicketBoxSecurityVault picketBoxSecurityVault = new PicketBoxSecurityVault();
        picketBoxSecurityVault.init(vaultOptionsBuilder.build());
        // Written next to the keystore. An existing vault.passwd is overwritten.
        Path keyStorePasswordFile = Paths.get(vaultDir + File.separator + "vault.passwd");
        // Save password
        try (PrintWriter out = new PrintWriter(keyStorePasswordFile.toFile())) {
            out.println(keyStorePassword);
        }
    }

    /**
     * Generates the keypair and stores it.
     * @throws Exception any exception generating the keypair.
     */
    public void storeKeyPair() throws Exception {
        // The alias is fixed as "keypair", and importKeyPair writes to the same alias. The key
        // password equals the store password, so one secret opens both.
        List<String> command = Arrays.asList("-genkeypair", // generating a keypair
                "-keyalg", "RSA",
                "-keysize", "2048",
                "-keystore", VaultUtils.getKeyStoreLocation(vaultDir),
                "-storetype", "JCEKS",
                "-alias", "keypair", // this is a default alias name and never changes
                "-storepass", keyStorePassword,
                "-keypass", keyStorePassword,
                "-dname", "CN=OCI"
        );

        String[] options = command.stream().toArray(String[]::new);

        //        Use the embedded Java classes to avoid running the keytool binary
        sun.security.tools.keytool.Main.main(options);
    }

    /**
     * Needs createVault to have run on this builder first, because keyStorePassword is set only
     * there. The source entry is stored under alias "keypair" and protected with the vault
     * password.
     */
    public void importKeyPair(File pkcs12File, String pkcs12Password, String keyAlias) {
        List<String> command = Arrays.asList(
                "-importkeystore",
                "-destkeystore", VaultUtils.getKeyStoreLocation(vaultDir),
                "-srckeystore",pkcs12File.getAbsolutePath(),
                "-deststoretype", "JCEKS",
                "-srcstoretype", "PKCS12",
                "-deststorepass", keyStorePassword,
                "-srcstorepass", pkcs12Password,
                "-srcalias", keyAlias,
                "-destalias", "keypair",
                "-destkeypass", keyStorePassword,
                "-srckeypass", pkcs12Password
        );

        try {
            // keytool runs as a child process, so a failed import throws instead of ending this one.
            VaultUtils.keytool(command);
        } catch (Exception ex) {
            // Any keytool failure is reported as VaultException, with the cause kept.
            throw new VaultException("Error while importing keypair", ex);
        }

    }

}
