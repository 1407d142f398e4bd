/*
 * Sets up shared vault handles and a default public key once, when the class is first loaded.
 * ACQUISITION and SERVER are each set from VaultFactory only if the matching directory from
 * SystemUtil exists, and stay null otherwise, so callers must check for null. DEFAULT_PUBLIC_KEY
 * is parsed from the embedded encoded string; if parsing throws, the error is logged and the key
 * stays null rather than the class failing to load.
 */
package com.soltevo.oci.platform.common.util;

import com.soltevo.oci.common.util.SystemUtil;
import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.common.vault.VaultFactory;
import com.soltevo.oci.common.vault.VaultUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("StaticNonFinalField")
public class Vaults {
    private static final Logger logger = LogManager.getLogger(Vaults.class);

    /**
     * Public and non-final, so any code can replace these handles after the static block sets
     * them.
     */
    public static Vault ACQUISITION;
    public static Vault SERVER;
    private static final String DEFAULT_PUBLIC_KEY_ENCODED =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQ" +
            "EAnVLy1apcTg5zQGCytmYwwRRChhtM7mueedz9dpp" +
            "YOC29z5gKAlBh6Paw8wEBIt5kTnpORyqajdtv8q1" +
            "0wl6LI4OfLCcRko1u3U+tNj9Hg81lZcXV4g50UjR" +
            "3IEQxuQSKOkUL2xs2WsgLq4GlhSUXzBvSbsolGic" +
            "wuWai8DfPYb/kBp0SRKdFwTc7wpFEGBu6Gg18vDh" +
            "8RN2dpiio10nxf8ZXKnTtSC41pafaUtGZBdsk+BF" +
            "/+0leVNIy40c8P+Sl3/Yd5eIJ/Cq6s7Nc5UxRju5" +
            "TAvTVPYaDCN/F6Pww1wDZzJ60l1G3Se7GdiY9iNR" +
            "wkpmMQilK6vMN8f9lB3lBGQIDAQAB";

    public static final PublicKey DEFAULT_PUBLIC_KEY;

    static {
        Path auVaultDir = SystemUtil.getAuVaultDir();
        Path wildflyVaultDir = SystemUtil.getWildflyVaultDir();

        if (Files.exists(auVaultDir)) {
            ACQUISITION = VaultFactory.getVault(auVaultDir);
        } else {
            ACQUISITION = null;
        }

        if (Files.exists(wildflyVaultDir)) {
            SERVER = VaultFactory.getVault(wildflyVaultDir);
        } else {
            SERVER = null;
        }

        PublicKey defaultPublicKeyTemp = null;
        try {
            defaultPublicKeyTemp = VaultUtils.getPublicKey(DEFAULT_PUBLIC_KEY_ENCODED);
        } catch (Exception e) {
            logger.error("Error getting default public key", e);
        }
        DEFAULT_PUBLIC_KEY = defaultPublicKeyTemp;
    }
}
