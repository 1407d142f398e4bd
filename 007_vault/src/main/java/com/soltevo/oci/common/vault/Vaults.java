package com.soltevo.oci.common.vault;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * Well-known vaults, opened when their directory exists.
 */
public class Vaults {

  /**
   * Stays null if the vault directory did not exist when this class loaded; callers must check.
   */
  public static Vault ACQUISITION;

  static {
    String home = System.getProperty("seldania.home");
    // Drops one trailing separator before "/conf/vault" is appended.
    if (home != null && (home.endsWith("/") || home.endsWith("\\"))) {
      home = home.substring(0, home.length() - 1);
    }

    Path auVaultDir;
    String osName = System.getProperty("os.name");

    if (osName.startsWith("Windows")) {
      if (StringUtils.isEmpty(home)) {
        home = "c:\\program files\\cloud insights\\Acquisition Unit";
      }
      auVaultDir = Paths.get(home + "/conf/vault");
    } else {
      auVaultDir = Paths.get("/var/lib/netapp/cloudinsights/acq/conf/vault");
    }
    if (Files.exists(auVaultDir)) {
      ACQUISITION = VaultFactory.getVault(auVaultDir);
    } else {
      ACQUISITION = null;
    }
  }
}
