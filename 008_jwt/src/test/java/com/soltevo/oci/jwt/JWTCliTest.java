/*
 * Runs JWTCli.main in a child JVM on each call and checks its merged console output and exit
 * status. cli builds the command, clears inherited key settings and then applies the caller's
 * environment. Run.token() pulls the printed token, so the output of a create run can feed a read
 * run. JWTVaultKeysTest reuses both cli and Run.
 */
package com.soltevo.oci.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Runs JWTCli.main as its users do: a separate java process, keys from JWT_SECRET/JWT_KID. */
class JWTCliTest {

    record Run(int exitCode, String out) {
        String token() {
            // Takes the first line that starts with the prefix, and throws NoSuchElementException
            // when there is none, for example after a failed create.
            String line = out.lines().filter(l -> l.startsWith("Result token: ")).findFirst().orElseThrow();
            return line.substring("Result token: ".length());
        }
    }

    /** env entries are added to a copy of this environment without JWT and vault variables. */
    static Run cli(Map<String, String> env, List<String> sysProps, String... args) throws Exception {
        // Uses the java launcher of the running JVM and the test classpath, so the child loads the
        // same JWTCli build and libraries.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        // The flags go before the class name so the JVM reads them as system properties, not as
        // program arguments.
        cmd.addAll(sysProps);
        cmd.add(JWTCli.class.getName());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Without this, variables set in the shell running the tests would reach the child and
        // change where it takes its keys from.
        pb.environment().keySet().removeIf(k -> k.startsWith("JWT_") || k.startsWith("VAULT_") || k.equals("IS_VAULT_SECURE"));
        // the CLI asks the vault for its refresh interval even with JWT_SECRET: keep the service
        // account token lookup off the real system path
        pb.environment().put("SERVICE_ACCOUNT_TOKEN_PATH", System.getProperty("java.io.tmpdir") + "/absent-" + UUID.randomUUID());
        // Applied last, so the caller's entries override the path set above and are not caught by
        // the removal.
        pb.environment().putAll(env);
        Process p = pb.start();
        // Output is read fully before waitFor, because a child blocked on a full pipe would never
        // exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    static Run cli(Map<String, String> env, String... args) throws Exception {
        return cli(env, List.of(), args);
    }

    @Test
    void createThenReadRoundTripsTenantUserRolesAndClaims() throws Exception {
        Map<String, String> env = Map.of("JWT_SECRET", "cli-secret-1", "JWT_KID", "k1");
        Run created = cli(env, "create", "t1", "u1", "2", "admin,user", "k1:v1,k2:v2");
        assertEquals(0, created.exitCode(), created.out());

        Run read = cli(env, "read", created.token());
        assertEquals(0, read.exitCode(), read.out());
        assertTrue(read.out().contains("Token info: JWTAuthData{tenant='t1', login='u1'"), read.out());
        assertTrue(read.out().contains("roles=[admin, user]") || read.out().contains("roles=[user, admin]"), read.out());
        assertTrue(read.out().contains("k1=v1") && read.out().contains("k2=v2"), read.out());
    }

    @Test
    void readReportsExpiredTokensAndTokensSignedWithAnotherSecret() throws Exception {
        Map<String, String> env = Map.of("JWT_SECRET", "cli-secret-2");
        // Passing -1 as the third create argument yields a token that is already expired when it
        // is read back.
        String expired = cli(env, "create", "t1", "u1", "-1", "admin").token();
        assertTrue(cli(env, "read", expired).out().contains("Expired token, exception: "));

        String valid = cli(env, "create", "t1", "u1", "1", "admin").token();
        Run foreign = cli(Map.of("JWT_SECRET", "another-secret"), "read", valid);
        assertTrue(foreign.out().contains("Invalid token, exception: "), foreign.out());
        // A bad signature is reported in the output, not through the exit status.
        assertEquals(0, foreign.exitCode());
    }

    @Test
    void wrongArgumentCountPrintsUsageAndFails() throws Exception {
        Map<String, String> env = Map.of("JWT_SECRET", "cli-secret-3");
        for (String[] args : new String[][] {{"create", "t1", "u1", "1"}, {"read"}, {}}) {
            Run run = cli(env, args);
            // Each short argument list (create with three values, read without a token, no
            // arguments) must end with status 255 and print the usage text.
            assertEquals(255, run.exitCode(), run.out());
            assertTrue(run.out().contains("Usage to create a token"), run.out());
        }
    }
}
