/*
 * Wraps a PicketBoxSecurityVault opened with options from VaultOptionsBuilder, and keeps every
 * attribute in the single block "oci". Each operation logs an AUDIT line with the attribute name
 * only, and passes the handshake result computed from the same options.
 */
package com.soltevo.oci.common.vault;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.security.vault.SecurityVaultException;
import org.picketbox.plugins.vault.PicketBoxSecurityVault;

/**
 * A wrapper around wildfly vault functionality.
 */
public class WildFlyVault {

  private static final Logger logger = LogManager.getLogger(WildFlyVault.class);
  private static final String VAULT_BLOCK = "oci";

  private PicketBoxSecurityVault picketBoxSecurityVault;
  private Map<String, Object> vaultOptions;

  public WildFlyVault(Path vaultDir) throws SecurityVaultException {
    try {
      picketBoxSecurityVault = new PicketBoxSecurityVault();
      // Reading the password here throws IllegalStateException unless vault.passwd holds exactly
      // one line. Since create() is not called, the built options fetch the password through the
      // file command instead of this value.
      String keyStorePassword = VaultUtils.getKeyStorePassword(vaultDir);

      vaultOptions = new VaultOptionsBuilder(vaultDir)
          .keyStorePassword(keyStorePassword)
          .build();

      picketBoxSecurityVault.init(vaultOptions);
    } catch (IOException e) {
      throw new SecurityVaultException(e);
    }
  }

  public void store(String attributeName, String attributeValue) throws SecurityVaultException {
    logger.info("AUDIT: Store {} to vault", attributeName);
    picketBoxSecurityVault.store(VAULT_BLOCK, attributeName, attributeValue.toCharArray(), handshake());

  }

  public boolean remove(String attributeName) throws SecurityVaultException {
    logger.info("AUDIT: Remove {} from vault", attributeName);
    return picketBoxSecurityVault.remove(VAULT_BLOCK, attributeName, handshake());
  }

  public String get(String attributeName) throws SecurityVaultException {
    logger.info("AUDIT: Retrieve {} from vault", attributeName);
    char[] attributeValue = picketBoxSecurityVault.retrieve(VAULT_BLOCK, attributeName, handshake());

    return String.valueOf(attributeValue);
  }

  /**
   * Recomputed on every call from the options used at init.
   */
  private byte[] handshake() throws SecurityVaultException {
    return picketBoxSecurityVault.handshake(vaultOptions);
  }

  public Set<String> listKeys() throws SecurityVaultException {
    logger.info("AUDIT: List keys in vault");
      // Names are returned unfiltered; VaultImpl.listKeys keeps only those prefixed "oci::".
      return picketBoxSecurityVault.keyList();
  }
}
