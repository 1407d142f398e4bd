/*
 * Assembles the option map that WildFlyVault hands to PicketBoxSecurityVault.init. The constructor
 * sets fixed entries, and build adds the keystore location and a "{CMD}" command whose output is
 * the keystore password. Without create() that command prints the vault.passwd file; with create()
 * it echoes the password set through keyStorePassword and also requests a new keystore.
 */
package com.soltevo.oci.common.vault;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

class VaultOptionsBuilder {
  public static final String KEYSTORE_URL_VAULT_KEY = "KEYSTORE_URL";
  public static final String KEYSTORE_VAULT_KEY = "KEYSTORE_PASSWORD";
  public static final String KEYSTORE_ALIAS_VAULT_KEY = "KEYSTORE_ALIAS";
  public static final String ENC_FILE_DIR_VAULT_KEY = "ENC_FILE_DIR";
  public static final String SALT = "SALT";
  public static final String ITERATION_COUNT = "ITERATION_COUNT";
  public static final String CREATE_KEYSTORE = "CREATE_KEYSTORE";

  private Map<String, Object> options;
  private boolean isCreate;
  private Path vaultDir;
  /**
   * Read by build only when create() was also called.
   */
  private String keyStorePassword;

  VaultOptionsBuilder(Path vaultDir) {
    this.vaultDir = vaultDir;
    options = new HashMap<>();
    options.put(SALT, "NOT_USED");
    options.put(ITERATION_COUNT, "-1");
    options.put(KEYSTORE_ALIAS_VAULT_KEY, "secret");
    options.put(ENC_FILE_DIR_VAULT_KEY, vaultDir.toFile().getAbsolutePath());
  }

  VaultOptionsBuilder keyStorePassword(String keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
    return this;
  }

  VaultOptionsBuilder create() {
    isCreate = true;
    return this;
  }

  public Map<String, Object> build() {
    // build fills and returns the same map each time, so changes a caller makes to it show in
    // later builds.
    options.put(KEYSTORE_URL_VAULT_KEY, VaultUtils.getKeyStoreLocation(vaultDir));
    if (isCreate) {
      options.put(CREATE_KEYSTORE, "true");
      // Arguments are comma-separated tokens. echo is a cmd built-in on Windows; elsewhere it runs
      // without a shell, so the password is passed as it is.
      if (System.getProperty("os.name").startsWith("Windows")) {
        options.put(KEYSTORE_VAULT_KEY, "{CMD}cmd,/C,echo," + keyStorePassword);
      } else {
        options.put(KEYSTORE_VAULT_KEY, "{CMD}echo," + keyStorePassword);
      }
    } else {
      String pathToKeyStorePasswdFile = VaultUtils.getKeyStorePasswordFile(vaultDir).toFile().getAbsolutePath();
      if (System.getProperty("os.name").startsWith("Windows")) {
        String cmd = "{CMD}cmd,/C,type," + pathToKeyStorePasswdFile;
        options.put(KEYSTORE_VAULT_KEY, cmd);
      } else {
        // Each single quote in the path becomes '\'' so the path stays one sh argument, e.g.
        // /v/o'k/vault.passwd gives cat '/v/o'\''k/vault.passwd'.
        options.put(KEYSTORE_VAULT_KEY, "{CMD}sh,-c,cat '" + pathToKeyStorePasswdFile.replace("'", "'\\''") + "'");
      }
    }

    return options;
  }
}
