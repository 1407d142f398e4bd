package com.soltevo.oci.common.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.soltevo.oci.common.util.SystemUtil;

/**
 * The local vault as its callers use it: built by VaultBuilder, opened by VaultFactory, in a
 * temporary folder.
 */
class VaultTest {

    @TempDir
    static Path dir;
    static Path vaultDir;

    @BeforeAll
    static void buildVault() throws Exception {
        vaultDir = dir.resolve("vault");
        new VaultBuilder(vaultDir, new File(System.getProperty("java.home"))).build();
    }

    @Test
    void storesFindsListsAndRemovesAttributesAcrossReopen() {
        Vault vault = VaultFactory.getVault(vaultDir);
        assertEquals(KeyManagementType.INTERNAL, vault.getKeyManagementType());
        vault.store("db.password", "s3cret");

        Vault reopened = VaultFactory.getVault(vaultDir);
        assertEquals("s3cret", reopened.get("db.password"));
        assertTrue(reopened.listKeys().contains("db.password"));
        reopened.remove("db.password");
        assertNull(reopened.find("db.password"));
        assertThrows(VaultException.class, () -> reopened.get("db.password"));
    }

    @Test
    void decryptsItsOwnFipsFormatAndTheLegacyFormats() throws Exception {
        Vault vault = VaultFactory.getVault(vaultDir);
        String encrypted = vault.encrypt("collector-pw");
        assertTrue(encrypted.contains(","));
        assertNotEquals(encrypted, vault.encrypt("collector-pw"));
        assertEquals("collector-pw", vault.decrypt(encrypted));
        assertEquals("", vault.decrypt(""));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, vault.getPublicKey());
        String shortForm = Base64.getEncoder().encodeToString(rsa.doFinal("short".getBytes(StandardCharsets.UTF_8)));
        assertEquals("short", vault.decrypt(shortForm));

        SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
        String wrappedKey = Base64.getEncoder().encodeToString(
                rsa.doFinal(Base64.getEncoder().encode(aes.getEncoded())));
        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.ENCRYPT_MODE, aes);
        String legacy = wrappedKey + ":" + Base64.getEncoder().encodeToString(
                aesCipher.doFinal("legacy value".getBytes(StandardCharsets.UTF_8)));
        assertEquals("legacy value", vault.decrypt(legacy));
    }

    @Test
    void exportedKeyPairImportsIntoANewVault() throws Exception {
        Vault vault = VaultFactory.getVault(vaultDir);
        Path p12 = dir.resolve("keys.p12");
        vault.exportKeyPair(dir, p12, "exportpw");
        assertThrows(IllegalArgumentException.class, () -> vault.exportKeyPair(dir, p12, "exportpw"));

        Path otherDir = dir.resolve("other");
        VaultBuilder builder = new VaultBuilder(otherDir, new File(System.getProperty("java.home")));
        builder.createVault();
        // a wrong password fails with an exception and leaves this process running
        assertThrows(VaultException.class, () -> builder.importKeyPair(p12.toFile(), "wrongpw", "keypair"));
        builder.importKeyPair(p12.toFile(), "exportpw", "keypair");
        Vault other = VaultFactory.getVault(otherDir);
        assertEquals(vault.getPublicKey(), other.getPublicKey());
        assertEquals("moved", other.decrypt(vault.encrypt("moved")));
    }

    @Test
    void aPasswordFileWithTwoLinesCannotOpenTheVault() throws Exception {
        Path copy = dir.resolve("broken");
        Files.createDirectories(copy);
        for (String name : new String[] {"vault.jceks", "vault.passwd"}) {
            Files.copy(vaultDir.resolve(name), copy.resolve(name));
        }
        Files.writeString(copy.resolve("vault.passwd"), "first\nsecond\n");
        assertThrows(VaultException.class, () -> VaultFactory.getVault(copy));
    }

    @Test
    void runtimeDirectoriesFollowTheSettingWithoutOpeningTheVault() throws Exception {
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("conf/vault"));
        Files.writeString(home.resolve("conf/vault/vault.passwd"), "unreadable\nvault\n");
        System.setProperty("seldania.home", home + "/");
        try {
            assertEquals(home.resolve("conf/vault"), SystemUtil.getAuVaultDir());
            assertEquals(home.resolve("conf").toString(), SystemUtil.getCloudInsightsConfDir());
        } finally {
            System.clearProperty("seldania.home");
        }
    }

    @Test
    void externalKeysComeFromTheRegisteredScriptUntilItChanges() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Path pub = dir.resolve("pub.pem");
        Path priv = dir.resolve("priv.pem");
        Files.writeString(pub, "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {10}).encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        Files.writeString(priv, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {10}).encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Path script = dir.resolve("keys.sh");
        Files.writeString(script, "#!/bin/sh\n[ \"$1\" = pub-id ] && [ \"$2\" = public ] && exec cat " + pub
                + "\n[ \"$1\" = priv-id ] && [ \"$2\" = private ] && exec cat " + priv + "\nexit 3\n");
        assertTrue(script.toFile().setExecutable(true));
        String hash = ExternalKeyManager.createKeyRetrievalScriptHash(script.toFile());

        Path extDir = dir.resolve("external");
        Vault vault = new VaultBuilder(extDir, new File(System.getProperty("java.home")))
                .withExternalKeyManagement("pub-id", "priv-id", script.toFile(), hash).build();
        assertEquals(KeyManagementType.EXTERNAL, vault.getKeyManagementType());
        assertEquals(keys.getPublic(), vault.getPublicKey());

        Vault reopened = VaultFactory.getVault(extDir);
        assertEquals("pub-id", reopened.getPublicKeyId());
        assertEquals("external", reopened.decrypt(reopened.encrypt("external")));

        Files.writeString(script, Files.readString(script) + "# edited\n");
        Vault afterEdit = VaultFactory.getVault(extDir);
        String encrypted = afterEdit.encrypt("x");
        VaultException refused = assertThrows(VaultException.class, () -> afterEdit.decrypt(encrypted));
        assertTrue(refused.getCause() instanceof ExternalKeyManagerException);

        afterEdit.setExternalKeyRetrievalScript(script.toFile());
        assertEquals("x", VaultFactory.getVault(extDir).decrypt(encrypted));
        assertThrows(ExternalKeyManagerException.class,
                () -> new ExternalKeyManager("priv-id", "pub-id", script.toFile(),
                        ExternalKeyManager.createKeyRetrievalScriptHash(script.toFile())));
        assertFalse(reopened.listKeys().isEmpty());
    }
}
