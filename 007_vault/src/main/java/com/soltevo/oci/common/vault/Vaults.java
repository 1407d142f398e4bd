package com.soltevo.oci.common.vault;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

import com.soltevo.oci.common.util.SystemUtil;

/**
 * Well-known vaults, opened when their directory exists.
 */
public class Vaults {

  /**
   * Stays null if the vault directory did not exist when this class loaded; callers must check.
   */
  public static Vault ACQUISITION;

  static {
    Path auVaultDir = SystemUtil.getAuVaultDir();
    if (Files.exists(auVaultDir)) {
      ACQUISITION = VaultFactory.getVault(auVaultDir);
    } else {
      ACQUISITION = null;
    }
  }

  /**
   * The AU runtime directory: the seldania.home setting, else the install default of this OS.
   * A class of its own, so that reading the directory does not open the vault.
   */
  public static final class RuntimeDirectory {

    private RuntimeDirectory() {
    }

    public static String get() {
      String home = System.getProperty("seldania.home");
      // Drops one trailing separator before "/conf/vault" is appended.
      if (home != null && (home.endsWith("/") || home.endsWith("\\"))) {
        home = home.substring(0, home.length() - 1);
      }
      if (StringUtils.isEmpty(home)) {
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows")) {
          home = "c:\\program files\\cloud insights\\Acquisition Unit";
        } else {
          home = "/var/lib/netapp/cloudinsights/acq";
        }
      }
      return home;
    }
  }
}
