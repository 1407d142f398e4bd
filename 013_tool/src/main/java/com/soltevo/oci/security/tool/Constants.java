/*
 * Shared constants for the security tool: backup and vault file names, help header and footer text
 * for command-line usage output, and the interactive-shell command-line option.
 */
package com.soltevo.oci.security.tool;

import org.apache.commons.cli.Option;

public class Constants {
  public static final String ACQ_SECURITY_BACKUP_FILE_PREFIX = "AcqSecurityBackup";
  public static final String DEFAULT_ACQ_VAULT_ZIP = "cloudinsights-default-acq-vault.zip";

  private Constants() {
    // Hidden
  }

  /**
   * Blank lines from the platform line separator go before and after the text, setting it apart
   * from the usage listing.
   */
  public static final String HELP_HEADER =
      System.lineSeparator()
          + "The purpose of this tool is to enable reconfiguration of security aspects of Cloud Insights such as encryption keys, passwords of internal users, proxy configuration, etc. For more information about this tool, please check the Cloud Insights Documentation."
          + System.lineSeparator()
          + System.lineSeparator();

  /**
   * Header variant for the acquisition unit; unlike the general header, it does not mention
   * internal user passwords.
   */
  public static final String AU_HELP_HEADER =
      System.lineSeparator()
          + "The purpose of this tool is to enable reconfiguration of security aspects of the Acquisition Unit such as encryption keys, and proxy configuration, etc. For more information about this tool, please check the Cloud Insights Documentation."
          + System.lineSeparator()
          + System.lineSeparator();

  public static final String HELP_FOOTER = "\nPlease report issues to NetApp Support";

  /**
   * No argument is declared on the builder, so the option is a bare flag, "-i".
   */
  public static final Option INTERACTIVE_SHELL_OPTION = Option
      .builder("i")
      .desc("Interactive Shell")
      .build();
}
