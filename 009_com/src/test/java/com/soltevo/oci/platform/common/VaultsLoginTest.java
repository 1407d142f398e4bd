/*
 * Builds a server vault under TestEnv.CONF, stores the internal account's password in it, and
 * checks that SystemUtil, Vaults.SERVER and Login.INTERNAL all find that vault and secret.
 * Vaults.ACQUISITION is checked to be null because the temp home holds no AU vault.
 */
package com.soltevo.oci.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.soltevo.oci.common.util.Login;
import com.soltevo.oci.common.util.SystemUtil;
import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.common.vault.VaultBuilder;
import com.soltevo.oci.platform.common.util.Vaults;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Vaults and Login over a server vault in the temp home (TestEnv); no AU vault exists there.
 */
class VaultsLoginTest {

    @Test
    void vaultsOpenTheServerVaultAndLoginReadsItsPassword() throws Exception {
        // The vault is created in the directory SystemUtil is expected to report, using the
        // running JDK's home.
        Vault vault = new VaultBuilder(TestEnv.CONF.resolve("vault"), new File(System.getProperty("java.home"))).build();
        vault.store(Login.INTERNAL.account(), "internal-secret");

        assertEquals(TestEnv.CONF.resolve("vault"), SystemUtil.getWildflyVaultDir());
        assertEquals("internal-secret", Vaults.SERVER.get(Login.INTERNAL.account()));
        // No AU vault exists in the temp home, so this entry is null rather than an empty vault.
        assertNull(Vaults.ACQUISITION);
        assertEquals("internal-secret", Login.INTERNAL.password());
    }
}
