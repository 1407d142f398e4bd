/*
 * Runs the tool's Main in-process with each command line and checks its exit status, its output
 * and the vault and server state afterwards. A security manager turns System.exit into a thrown
 * Exit, so the status is read without ending the test JVM. run swaps standard output for a buffer.
 * The vault, home, unit id and server come from ToolTestBase, and vault() is read again after a
 * command.
 */
package com.soltevo.oci.security.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.common.vault.KeyManagementType;
import com.soltevo.oci.common.vault.Vault;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Permission;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The command line as Main joins it, as root, against the acquisition server stand-in.
 */
class AcqCmdLineTest extends ToolTestBase {

    /** Thrown instead of exiting; an Error, so the tool's catch (Exception) blocks let it through. */
    static final class Exit extends Error {
        final int status;

        Exit(int status) {
            // No message, cause, suppression or stack trace: the Error only carries the status.
            super(null, null, false, false);
            this.status = status;
        }
    }

    static int status;
    static String out;

    @BeforeAll
    static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Every exit becomes an Exit with its status, which run catches.
                throw new Exit(status);
            }

            // Allowing every other permission means only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    @AfterAll
    static void releaseExit() {
        System.setSecurityManager(null);
    }

    /** Runs Main with the arguments; status 0 when it returns without exiting. */
    static void run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        // Reset because a normal return leaves status untouched.
        status = 0;
        try {
            Main.main(args);
        } catch (Exit exit) {
            status = exit.status;
        } finally {
            // Output is restored even when Main throws something other than Exit, and whatever it
            // printed is kept in out.
            System.setOut(stdout);
            out = buffer.toString();
        }
    }

    @Test
    void putListAndEncrypt() {
        run("-pt", "collector", "value1");
        assertEquals(0, status);
        run("-l");
        assertEquals(0, status);
        // The list shows the key just put and the keystore password key held for this unit's id.
        assertTrue(out.contains("collector") && out.contains("keystore_new_password." + uuid), out);

        run("-enc", "pw1");
        assertEquals(0, status);
        // The printed ciphertext decrypts with the vault back to the input.
        assertEquals("pw1", vault().decrypt(out.trim()));
        run("-enc");
        assertTrue(out.contains("Please pass the password to encrypt as parameter"), out);
    }

    @Test
    void backupRestoreAndInstallerBackup() throws Exception {
        Path backups = dir.resolve("backups");
        // A folder given to -b receives a zip holding the vault file under acq/conf/vault.
        run("-b", backups.toString());
        assertEquals(0, status, out);
        Path zip;
        try (Stream<Path> files = Files.list(backups)) {
            zip = files.findFirst().orElseThrow();
        }
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            assertTrue(zipFile.stream().anyMatch(e -> e.getName().equals("acq/conf/vault/vault.jceks")));
        }

        run("-r", zip.toString());
        assertEquals(0, status, out);
        // Without a folder, -b writes into backup/vault under home.
        run("-b");
        assertEquals(0, status, out);
        assertTrue(Files.list(home.resolve("backup").resolve("vault")).findAny().isPresent());

        Path installerBackup = dir.resolve("installer").resolve("vault.zip");
        // -ub writes the installer backup to the given file, and -u upgrades the vault from it.
        run("-ub", installerBackup.toString());
        assertEquals(0, status);
        run("-u", installerBackup.toString());
        assertEquals(0, status);
        assertTrue(out.contains("Vault upgrade successful!"), out);
    }

    @Test
    void restoreZipThatEscapesItsFolderFails() throws Exception {
        Path zip = dir.resolve("escape.zip");
        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The "../" entry points outside the extraction folder. Restore must give status 1,
            // create nothing at tmp/escaped under home and keep the vault.
            zipOut.putNextEntry(new ZipEntry("../escaped/vault.jceks"));
            zipOut.write(1);
            zipOut.closeEntry();
        }
        run("-r", zip.toString());
        assertEquals(1, status);
        assertTrue(out.contains("Vault restore failed!"), out);
        assertFalse(Files.exists(home.resolve("tmp").resolve("escaped")));
        assertTrue(vault().listKeys().contains("keystore_new_password." + uuid));
    }

    @Test
    void resetKeepsTheStorePasswordsSoLoginStillWorks() {
        Map<String, String> secrets = secrets(vault());
        String keyStorePassword = vault().get("keystore_new_password." + uuid);
        run("-pt", "collector", "value1");
        // -rt drops stored keys but keeps the keystore password and every secret, and a backup
        // still works afterwards.
        run("-rt");
        assertEquals(0, status, out);
        Vault reset = vault();
        assertFalse(reset.listKeys().contains("collector"));
        assertEquals(keyStorePassword, reset.get("keystore_new_password." + uuid));
        assertEquals(secrets, secrets(reset));
        run("-b");
        assertEquals(0, status, out);
    }

    @Test
    void rotateInternalReencodesTheServersSecrets() throws Exception {
        Vault before = vault();
        Map<String, String> secrets = secrets(before);
        Path backups = Files.createDirectories(home.resolve("backup").resolve("vault"));
        long backupCount = Files.list(backups).count();
        // Without ids the internal key pair is rotated: the public key changes, the server marks
        // the unit encrypted, and the secrets read the same.
        run("-rk");
        assertEquals(0, status, out);
        assertEquals(backupCount + 2, Files.list(backups).count(), "the old and the rotated vault keep their own backups");
        assertTrue(out.contains("Key rotation succeeded!"), out);
        Vault after = vault();
        assertFalse(Arrays.equals(before.getPublicKey().getEncoded(), after.getPublicKey().getEncoded()));
        assertTrue(server.getUnit(uuid).encrypted);
        assertEquals(secrets, secrets(after));
    }

    @Test
    void rotateExternalNeedsARegisteredScriptAndBothIds() throws Exception {
        run("-rk", "only-one");
        assertEquals(1, status);
        assertTrue(out.contains("public key id and private key id must be specified"), out);

        Path keys = Files.createDirectories(dir.resolve("keys"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Base64.Encoder b64 = Base64.getEncoder();
        // Both keys are stored as Base64 of their standard encodings, X.509 for public and PKCS#8
        // for private.
        Files.writeString(keys.resolve("k1.public"), b64.encodeToString(keyPair.getPublic().getEncoded()));
        Files.writeString(keys.resolve("k1.private"), b64.encodeToString(keyPair.getPrivate().getEncoded()));
        Path script = keys.resolve("keys.sh");
        // The script prints the file in its own folder named by its two arguments joined by a dot.
        // So k1.public and k1.private are found when it is called with the key id and public or
        // private.
        Files.writeString(script, "#!/bin/sh\ncat \"$(dirname \"$0\")/$1.$2\"\n");
        script.toFile().setExecutable(true);

        // The refusal can only be seen while no script is registered, so the if skips it
        // otherwise.
        if (vault().getExternalKeyRetrievalScript() == null) {
            run("-rk", "k1", "k1");
            assertEquals(1, status);
            assertTrue(out.contains("External key retrieval script not registered"), out);
        }
        run("-rkrs", script.toString());
        assertEquals(0, status, out);
        Map<String, String> secrets = secrets(vault());
        run("-rk", "k1", "k1");
        assertEquals(0, status, out);
        Vault after = vault();
        // Afterwards the vault uses the generated public key under external key management.
        assertEquals(KeyManagementType.EXTERNAL, after.getKeyManagementType());
        assertArrayEquals(keyPair.getPublic().getEncoded(), after.getPublicKey().getEncoded());
        assertEquals(secrets, secrets(after));
    }

    @Test
    void rotationRefusedByTheServerKeepsTheVault() {
        byte[] publicKey = vault().getPublicKey().getEncoded();
        // When the server refuses rekeying, the tool reports the timeout, exits with 1 and keeps
        // the old key.
        server.refuseRekeys(4);
        run("-rk");
        assertEquals(1, status);
        assertTrue(out.contains("Key rotation failed! Error: Server timeout during acquisition rekey"), out);
        assertArrayEquals(publicKey, vault().getPublicKey().getEncoded());
    }

    @Test
    void proxySettings() {
        run("-pr", "-ap", "port=3128", "user=u");
        assertEquals(1, status);
        assertTrue(out.contains("IP and port are required for adding proxy!"), out);

        run("-pr", "-ap", "ip=127.0.0.1", "port=3128", "user=u", "password=secret", "domain=d");
        assertEquals(0, status);
        // The echoed settings mask the password as xxxxxx.
        assertTrue(out.contains("password=xxxxxx") && !out.contains("secret"), out);
        // -upr changes only the given field; ip and user stay as added.
        run("-pr", "-upr", "port=3129");
        Vault vault = vault();
        assertEquals("127.0.0.1", vault.get("proxy_ip"));
        assertEquals("3129", vault.get("proxy_port"));
        assertEquals("u", vault.get("proxy_user"));

        run("-pr", "-rp");
        assertEquals(0, status);
        // -rp removes the proxy entries, so find returns null.
        assertNull(vault().find("proxy_ip"));

        run("-pr");
        assertTrue(out.contains("securityadmin -pr"), out);
    }

    @Test
    void restrictPermissionsAndHelp() throws Exception {
        Path file = Files.createDirectories(home.resolve("conf")).resolve("open.txt");
        Files.writeString(file, "x");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxrwxrwx"));
        run("-rfp", home.toString());
        // -rfp clears only the others' bits.
        assertEquals("rwxrwx---", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // without a value the acquisition unit's home is restricted
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxrwxrwx"));
        run("-rfp");
        assertEquals("rwxrwx---", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

        run("-h");
        assertEquals(0, status);
        assertTrue(out.contains("usage: securityadmin") && out.contains("-rk,--rekey"), out);
        run("-x");
        // An unknown option exits with 1, while help exits normally.
        assertEquals(1, status);
    }
}
