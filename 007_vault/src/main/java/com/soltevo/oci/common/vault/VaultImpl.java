/*
 * Keeps application attributes in a PicketBox-backed WildFlyVault under vaultDir, and holds the
 * RSA key pair that encrypts and decrypts values for callers. The stored attribute KM_TYPE decides
 * where the keys come from. When it is absent the type is INTERNAL, and both keys come from alias
 * "keypair" of the JCEKS keystore, unlocked with the one-line vault.passwd file. When it is
 * EXTERNAL, the public key is decoded from the stored KM_PUBLIC_KEY and the private key is fetched
 * through an ExternalKeyManager built from the stored ids and script. The public key is loaded on
 * construction, the private key only on the first decrypt, and reload clears it.
 */
package com.soltevo.oci.common.vault;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.security.vault.SecurityVaultException;


/**
 * Implementation of Vault interface.
 */
class VaultImpl implements Vault {

  private static final Logger logger = LogManager.getLogger(VaultImpl.class);
  /**
   * Not final because reload swaps in a freshly opened instance.
   */
  private WildFlyVault wildFlyVault;
  private final Path vaultDir;
  private PublicKey publicKey;
  /**
   * Stays null until the first decrypt or until external key management is configured; reload sets
   * it back to null.
   */
  private PrivateKey privateKey;

  public VaultImpl(Path vaultDir) {
    this.vaultDir = vaultDir;
    // The vault must be open before loadPublicKey, which reads KM_TYPE through listKeys. A failure
    // in either step is rethrown as a VaultException naming the directory.
    try {
      this.wildFlyVault = new WildFlyVault(vaultDir);
      this.publicKey = loadPublicKey();
    } catch (Exception e) {
      throw new VaultException("Error loading vault from " + vaultDir, e);
    }

    // This reads KM_TYPE a second time, and a failure here is not wrapped with the directory
    // message.
    logger.info("Opened vault with key management type set to {}.", getKeyManagementType());
  }

  @Override
  public KeyManagementType getKeyManagementType() {
    // The attribute is read only after listKeys shows it exists. A stored name that matches no
    // KeyManagementType constant makes valueOf throw IllegalArgumentException.
    Set<String> list = listKeys();
    if (list.contains("KM_TYPE")) {
      return KeyManagementType.valueOf(get("KM_TYPE"));
    }

    return KeyManagementType.INTERNAL;
  }

  @Override
  public void configureExternalKeyManagementType(
      String publicKeyId, String privateKeyId, File keyRetrievalScript, String keyRetrievalScriptHash) {
    logger.info("Configuring external key management using public key id {}, private key id {}, " +
                    "script {}, script hash {}.", publicKeyId, privateKeyId, keyRetrievalScript != null ? keyRetrievalScript.getAbsolutePath() : "", keyRetrievalScriptHash);
    // Both keys are fetched before anything is stored, so if the ExternalKeyManager fails no
    // attribute changes. KM_TYPE is written last, so a failed earlier store leaves the vault
    // reporting its previous type while the in-memory keys are already replaced.
    ExternalKeyManager externalKeyManager = new ExternalKeyManager(publicKeyId, privateKeyId, keyRetrievalScript, keyRetrievalScriptHash);
    privateKey = externalKeyManager.getPrivateKey();
    publicKey = externalKeyManager.getPublicKey();
        /* Update the key management information */
    store("KM_PUBLIC_KEY_ID", publicKeyId);
    store("KM_PRIVATE_KEY_ID", privateKeyId);
    store("KM_KEY_RETRIEVAL_SCRIPT", keyRetrievalScript.getAbsolutePath());
    store("KM_KEY_RETRIEVAL_SCRIPT_HASH", keyRetrievalScriptHash);
    // Saved as Base64 of the key's encoded form, so that loadPublicKey can rebuild it without
    // running the script.
    store("KM_PUBLIC_KEY", Base64.getEncoder().encodeToString(publicKey.getEncoded()));
    store("KM_TYPE", KeyManagementType.EXTERNAL.name());
  }

  @Override
  public void setExternalKeyRetrievalScript(File keyRetrievalScript) {
    // Only the script path and its hash change; the key ids, the stored public key and KM_TYPE
    // stay as they were.
    String keyRetrievalScriptHash = ExternalKeyManager.createKeyRetrievalScriptHash(keyRetrievalScript);

    store("KM_KEY_RETRIEVAL_SCRIPT", keyRetrievalScript.getAbsolutePath());
    store("KM_KEY_RETRIEVAL_SCRIPT_HASH", keyRetrievalScriptHash);
    logger.info("Registered key retrieval script {}, with hash {}.", keyRetrievalScript.getAbsolutePath(), keyRetrievalScriptHash);
  }

  @Override
  public File getExternalKeyRetrievalScript() {
    logger.info("Retrieve external key retrieval script file");
    Set<String> list = listKeys();
    if (list.contains("KM_KEY_RETRIEVAL_SCRIPT")) {
      File scriptFile = new File(get("KM_KEY_RETRIEVAL_SCRIPT"));
      // An unreadable file is still returned, and the problem only shows in the log.
      if (!scriptFile.canRead())
        logger.error("Can not read script file {}.  Please check the file permission", scriptFile.getAbsolutePath());
      return scriptFile;
    }

    logger.info("No external key retrieval script file registered");
    return null;
  }

  @Override
  public String getExternalKeyRetrievalScriptHash() {
    logger.info("Retrieve external key retrieval script hash");
    Set<String> list = listKeys();

    if (list.contains("KM_KEY_RETRIEVAL_SCRIPT_HASH")) {
      return get("KM_KEY_RETRIEVAL_SCRIPT_HASH");
    }

    return null;
  }

  @Override
  public String getPublicKeyId() {
    logger.info("Retrieve public key ID");
    Set<String> list = listKeys();
    if (list.contains("KM_PUBLIC_KEY_ID")) {
      return get("KM_PUBLIC_KEY_ID");
    }

    return null;
  }

  @Override
  public String getPrivateKeyId() {
    logger.info("Retrieve private key ID");
    Set<String> list = listKeys();
    if (list.contains("KM_PRIVATE_KEY_ID")) {
      return get("KM_PRIVATE_KEY_ID");
    }

    return null;
  }

  @Override
  public void store(String attribute, String value) {
    try {
      wildFlyVault.store(attribute, value);
    } catch (SecurityVaultException e) {
      throw new VaultException("Error storing " + attribute, e);
    }
  }

  @Override
  public String get(String attribute) {
    try {
      return wildFlyVault.get(attribute);
    } catch (SecurityVaultException e) {
      throw new VaultException("Error retrieving " + attribute, e);
    }
  }

  /**
   * Unlike get, a failed lookup gives null instead of a VaultException, so optional attributes can
   * be probed without catching.
   */
  @Override
  public String find(String attribute) {
    try {
      return wildFlyVault.get(attribute);
    } catch (SecurityVaultException e) {
      return null;
    }
  }

  @Override
  public String encrypt(String value) {
    try {
      return VaultUtils.encrypt(publicKey, value);
    } catch (Exception e) {
      throw new VaultException("Error encountered during encryption", e);
    }
  }

  @Override
  public String decrypt(String encryptedValue) {
    try {
      // The private key is loaded lazily, which for EXTERNAL runs the retrieval script; once
      // loaded it is reused until reload. Any failure on the way surfaces as a VaultException.
      if (privateKey == null) {
        privateKey = loadPrivateKey();
      }

      return VaultUtils.decrypt(privateKey, encryptedValue);
    } catch (Exception e) {
      throw new VaultException("Error encountered during decryption", e);
    }
  }

  @Override
  public PublicKey getPublicKey() {
    return publicKey;
  }

  @Override
  public void exportKeyPair(Path exportDirectory, Path pkcs12, String password) {
    File pkcs12File = pkcs12.toFile();
    // Refuses to overwrite an existing target file.
    if (pkcs12File.exists()) throw new IllegalArgumentException("File already exists!");

    try {
      String keyStorePassword = VaultUtils.getKeyStorePassword(vaultDir);
      // Copies alias "keypair" from the vault's JCEKS keystore into a new PKCS12 file. The
      // vault.passwd password unlocks the source, and the given password protects both the target
      // store and its key.
      List<String> command = Arrays.asList(
          "-importkeystore",
          "-srckeystore", VaultUtils.getKeyStoreLocation(vaultDir),
          "-destkeystore", pkcs12File.getAbsolutePath(),
          "-srcstoretype", "JCEKS",
          "-deststoretype", "PKCS12",
          "-srcstorepass", keyStorePassword,
          "-deststorepass", password,
          "-srcalias", "keypair",
          "-destalias", "keypair",
          "-srckeypass", keyStorePassword,
          "-destkeypass", password
      );

      VaultUtils.keytool(command);
    } catch (Exception e) {
      // A non-zero keytool exit, a password-file error and similar failures all arrive here, and
      // the cause's message is reused.
      throw new VaultException(e.getMessage(), e);
    }
  }

  @Override
  public Map<String, Object> configuration() {
    // Built without create(), so the password option reads vault.passwd through a command.
    return new VaultOptionsBuilder(vaultDir).build();
  }

  @Override
  public Set<String> listKeys() {
    try {
      // Only names with the "oci::" prefix are kept, with those five characters stripped, so
      // "oci::KM_TYPE" is listed as "KM_TYPE"; all other entries are dropped.
      Set<String> keys = wildFlyVault.listKeys();
      Set<String> result = new HashSet<String>();
      for (String key : keys) {
        if (key.startsWith("oci::"))
          result.add(key.substring(5));
      }
      return result;
    } catch (SecurityVaultException e) {
      throw new VaultException("Error while listing keys", e);
    }
  }

  @Override
  public void reload() {
    // Opening a new instance re-reads the password file and re-initialises PicketBox, and only its
    // WildFlyVault is kept. The field is assigned before loadPublicKey, so KM_TYPE is read from
    // the reopened vault, and the private key is cleared so that the next decrypt loads it again.
    VaultImpl newVault = new VaultImpl(vaultDir);
    this.wildFlyVault = newVault.wildFlyVault;
    this.publicKey = loadPublicKey();
    this.privateKey = null;
  }

  @Override
  public void remove(String attribute) {
    try {
      wildFlyVault.remove(attribute);
    } catch (SecurityVaultException e) {
      throw new VaultException("Error removing " + attribute, e);
    }
  }

  private PublicKey loadPublicKey() {
    KeyManagementType keyManagementType = getKeyManagementType();
    // KM_PUBLIC_KEY holds the Base64 value written by configureExternalKeyManagementType.
    if (keyManagementType == KeyManagementType.EXTERNAL) {
      logger.info("Load public key from external key retrieval script file");
      return ExternalKeyManager.toPublicKey(get("KM_PUBLIC_KEY"));
    }

    return this.loadPublicKeyFromKeyStore();
  }

  private PrivateKey loadPrivateKey() {
    KeyManagementType keyManagementType = getKeyManagementType();
    if (keyManagementType == KeyManagementType.EXTERNAL) {
      logger.info("Retrieving private key from external key management system.");
      return createExternalKeyManager().getPrivateKey();
    }

    return loadPrivateKeyFromKeyStore();
  }

  private ExternalKeyManager createExternalKeyManager() {
    KeyManagementType keyManagementType = getKeyManagementType();
    // Refuses unless KM_TYPE is EXTERNAL. The four attributes read next are the ones
    // configureExternalKeyManagementType stores, and get wraps any vault error in a
    // VaultException.
    if (keyManagementType != KeyManagementType.EXTERNAL)
      throw new IllegalStateException(String.format("Unable to create external key manager, key management type set to %s.", keyManagementType));

    String publicKeyId = get("KM_PUBLIC_KEY_ID");
    String privateKeyId = get("KM_PRIVATE_KEY_ID");
    File keyRetrievalScript = new File(get("KM_KEY_RETRIEVAL_SCRIPT"));
    String scriptHash = get("KM_KEY_RETRIEVAL_SCRIPT_HASH");
    return new ExternalKeyManager(publicKeyId, privateKeyId, keyRetrievalScript, scriptHash);
  }

  private PublicKey loadPublicKeyFromKeyStore() {
    try {
      KeyStore keyStore = loadKeyStore(vaultDir);
      // getCertificate gives null when the alias is missing, which fails here and is caught. The
      // thrown VaultException carries no cause; the underlying error only appears in the log.
      return keyStore.getCertificate("keypair").getPublicKey();
    } catch (Exception exe) {
      logger.error(String.format("Error reading public key from key store (%s).", VaultUtils.getKeyStoreLocation(vaultDir)), exe);
      throw new VaultException("Error reading public key from key store.");
    }
  }

  private PrivateKey loadPrivateKeyFromKeyStore() {
    logger.info("retrieve private key from keystore");
    try {
      KeyStore keyStore = loadKeyStore(vaultDir);
      String password = VaultUtils.getKeyStorePassword(vaultDir);
      // The key entry is unlocked with the same vault.passwd password as the store itself. If the
      // entry is not a private key the cast fails, and that too ends as a VaultException.
      return (PrivateKey) keyStore.getKey("keypair", password.toCharArray());
    } catch (Exception exe) {
      logger.error(String.format("Error reading private key from key store (%s).", VaultUtils.getKeyStoreLocation(vaultDir)), exe);
      throw new VaultException("Error reading private key from key store.");
    }
  }

  private KeyStore loadKeyStore(Path vaultDir) throws Exception {
    String keyStorePath = VaultUtils.getKeyStoreLocation(vaultDir);
    // The keystore path is turned into a file URL to open it. The password is read again on every
    // load, and the stream is closed whether or not load succeeds.
    URI keystoreUri = new File(keyStorePath).toURI();
    URL keystoreUrl = keystoreUri.toURL();
    KeyStore keystore = KeyStore.getInstance("JCEKS");
    try (InputStream is = keystoreUrl.openStream()) {
      String password = VaultUtils.getKeyStorePassword(vaultDir);
      keystore.load(is, password.toCharArray());
    }
    return keystore;
  }
}
