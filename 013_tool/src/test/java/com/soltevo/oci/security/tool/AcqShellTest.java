/*
 * Drives the interactive shell end to end, one Session per test. A Session launches Main -i in a
 * child JVM under script, so the child has a terminal. A daemon thread copies everything the child
 * prints into a shared buffer. answer waits for each expected text past the last match and then
 * types a reply. After the dialogue, the tests check the exit status and read the vault, backup
 * folder and trust store in the enrolled home that ToolTestBase prepared.
 */
package com.soltevo.oci.security.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The interactive shell (Main -i) needs System.console(), so it runs in a child JVM on a
 * terminal made by script(1), answering the prompts as a user would.
 */
class AcqShellTest extends ToolTestBase {

    /** One shell session: a child JVM on a pseudo terminal, with its output collected. */
    static final class Session implements AutoCloseable {
        final Process process;
        /**
         * A StringBuffer, because the reader thread appends to it while the test thread searches
         * it.
         */
        final StringBuffer output = new StringBuffer();
        /**
         * Offset just past the last prompt matched. A repeated prompt such as "Enter your choice:
         * " must therefore appear again after it before answer acts.
         */
        int seen;

        Session() throws IOException {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // script -c takes one shell string, so the java path, home and classpath are
            // single-quoted to survive spaces. seldania.home points the child at the same runtime
            // directory the fixture enrolled.
            String command = String.join(" ", "'" + java + "'",
                    "--add-exports", "java.base/sun.security.tools.keytool=ALL-UNNAMED",
                    "'-Dseldania.home=" + home + "'", "-cp", "'" + System.getProperty("java.class.path") + "'",
                    Main.class.getName(), "-i");
            // script flags: -q suppresses script's own messages, -f flushes after each write, and
            // -e returns the child's exit code so exitStatus sees Main's status. /dev/null
            // discards the typescript file. Merging stderr puts error text into the same buffer.
            process = new ProcessBuilder("script", "-qfec", command, "/dev/null").redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop; the child closing its
                    // terminal ends it the same way.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // process ended
                }
            });
            // A daemon thread, so a read still blocked on the child cannot keep the test JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for the text to appear after what earlier calls have seen, then types the line. */
        Session answer(String prompt, String line) throws Exception {
            long deadline = System.currentTimeMillis() + 30_000;
            int at;
            // Polls every 50 ms. It fails as soon as the child has died or 30 seconds have passed,
            // and the failure message shows everything printed so far.
            while ((at = output.indexOf(prompt, seen)) < 0) {
                assertTrue(process.isAlive() && System.currentTimeMillis() < deadline, "no '" + prompt + "' in: " + output);
                Thread.sleep(50);
            }
            // Example: "Enter your choice: " (19 characters) found at offset 100 sets seen to 119,
            // so the next wait ignores that occurrence.
            seen = at + prompt.length();
            OutputStream in = process.getOutputStream();
            // The newline completes the line the shell reads. An empty answer sends only the
            // newline.
            in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
            return this;
        }

        int exitStatus() throws InterruptedException {
            // Allows the child up to 60 seconds to finish; on timeout the failure message is the
            // captured output.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), output.toString());
            return process.exitValue();
        }

        @Override
        public void close() {
            // Kills the child even when a test failed in mid-dialogue, so no shell is left waiting
            // for input.
            process.destroyForcibly();
        }
    }

    @Test
    void backupEncryptAndChangeTrustStorePassword() throws Exception {
        try (Session shell = new Session()) {
            // Menu choices 1, 8 and 6 run backup, password encryption and the trust store password
            // change. The empty lines accept the default backup location and acknowledge the
            // success messages, after which the session is expected to end with status 0.
            shell.answer("Enter your choice: ", "1")
                    .answer("Enter backup Location", "")
                    .answer("Backup Succeeded!", "")
                    .answer("Enter your choice: ", "8")
                    .answer("password to encrypt: ", "s3cret")
                    .answer("confirm your password to encrypt: ", "s3cret")
                    .answer("Enter your choice: ", "6")
                    .answer("Enter new truststore password: ", "trust22")
                    .answer("Re-enter new truststore password: ", "trust22")
                    .answer("Change truststore password succeeded!", "");
            assertEquals(0, shell.exitStatus(), shell.output.toString());
            String output = shell.output.toString();
            // Splitting from "Encrypted Password:" gives "Encrypted", "Password:" and then the
            // value, so index 2 is the encrypted text.
            String encrypted = output.substring(output.indexOf("Encrypted Password:")).split("\\s+")[2];
            // Decrypting with the unit's own vault proves the printed value round-trips to the
            // typed password.
            assertEquals("s3cret", vault().decrypt(encrypted));
        }
        try (Stream<Path> files = Files.list(home.resolve("backup").resolve("vault"))) {
            assertTrue(files.findAny().isPresent());
        }
        // The new password must be both recorded in the vault and able to open the rewritten
        // PKCS12 trust store. KeyStore.load throws on a wrong password.
        assertEquals("trust22", vault().get("truststore_new_password." + uuid));
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(home.resolve("conf/cert/au-trust-" + uuid + ".keystore"))) {
            trustStore.load(in, "trust22".toCharArray());
        }
    }

    @Test
    void tooShortKeyStorePasswordTwiceExits() throws Exception {
        // Read before the shell runs, so the end of the test can show that the failed change left
        // the vault untouched.
        String keyStorePassword = vault().get("keystore_new_password." + uuid);
        try (Session shell = new Session()) {
            // Two passwords shorter than six characters in a row make the shell give up with exit
            // status 1.
            shell.answer("Enter your choice: ", "7")
                    .answer("Enter new keystore password: ", "abc")
                    .answer("Enter new keystore password: ", "abcd");
            assertEquals(1, shell.exitStatus());
            assertTrue(shell.output.toString().contains(
                    "Failed to change the password of keystore. Password is too short - must be at least 6 characters."));
        }
        assertEquals(keyStorePassword, vault().get("keystore_new_password." + uuid));
    }
}
