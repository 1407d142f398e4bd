package com.soltevo.oci.central.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CLITest extends VaultStubSupport {

    @BeforeAll
    static void testMode() {
        CLI.testMode = true;
    }

    /** Runs the CLI in-process and returns what it printed to stdout. */
    private static String cli(String... args) throws CentralVaultClientException {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            CLI.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8).replace("\r", "").trim();
    }

    @Test
    void printMysqlCreds() throws Exception {
        assertEquals("UserName:null\nPassword:null", cli("cli-t0", "print_mysql_creds"));
        client().createSecret(TenantSecret.createInstance("cli-t1", "p1", "u1"));
        assertEquals("UserName:u1\nPassword:p1", cli("cli-t1", "print_mysql_creds"));
    }

    @Test
    void createMysqlCreds() throws Exception {
        assertEquals("Done.", cli("cli-t2", "create_mysql_creds", "user_name=u2", "password=a=b"));
        assertEquals(TenantSecret.createInstance("cli-t2", "a=b", "u2"), client().getSecret("cli-t2"));
    }

    @Test
    void updateMysqlCredsKeepsStoredValueForEmptyArgument() throws Exception {
        client().createSecret(TenantSecret.createInstance("cli-t3", "old-pw", "old-user"));
        assertEquals("Done.", cli("cli-t3", "update_mysql_creds", "user_name=new-user", "password="));
        assertEquals(TenantSecret.createInstance("cli-t3", "old-pw", "new-user"), client().getSecret("cli-t3"));
    }

    @Test
    void createRedisSecret() throws Exception {
        assertEquals("Done.", cli("t", "create_redis_secret", "user_name=c1", "password=rp", "uri=redis://127.0.0.1:6379"));
        JSONObject value = client().getGlobalSecretObject("REDIS_c1");
        assertEquals("rp", value.get("password"));
        assertEquals("redis://127.0.0.1:6379", value.get("uri"));
    }

    @Test
    void printRedisSecret() throws Exception {
        JSONObject value = new JSONObject();
        value.put("password", "pw2");
        client().setGlobalSecretObject("REDIS_c2", value);
        assertEquals("Password:pw2\nURI:null", cli("t", "print_redis_secret", "user_name=c2"));
    }

    @Test
    void printSmtpCreds() throws Exception {
        client().setGlobalSecret("smtpServerCred", "mailer:secret");
        assertEquals("Username:mailer\nPassword:secret", cli("t", "print_smtp_creds"));
        client().setGlobalSecret("smtpServerCred", "a:b:c");
        assertEquals("Username:null\nPassword:null", cli("t", "print_smtp_creds"));
    }

    @Test
    void printDwhReportingDb2Secret() throws Exception {
        client().setDwhReportingDb2Secret("cli-t4", "db2pw");
        assertEquals("db2secret:db2pw", cli("cli-t4", "print_dwh_reporting_db2_secret"));
    }

    @Test
    void secureModeLogsInWithServiceAccountToken(@TempDir Path dir) throws Exception {
        Path token = Files.writeString(dir.resolve("token"), "sa-token");
        System.setProperty("IS_VAULT_SECURE", "true");
        System.setProperty("VAULT_AUTH_TOKEN", "not-used");
        System.setProperty("SERVICE_ACCOUNT_TOKEN_PATH", token.toString());
        assertEquals("Done.", cli("cli-t5", "create_mysql_creds", "user_name=u5", "password=p5"));
        assertEquals("UserName:u5\nPassword:p5", cli("cli-t5", "print_mysql_creds"));
    }

    @Test
    void unknownNameExitsWithUsage() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), CLI.class.getName(), "t", "print_redis_secret", "user=c1")
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        assertTrue(output.contains("Usage"), output);
    }

    @Test
    void wrongPairCountIsNotDispatched() throws Exception {
        assertEquals("", cli("cli-t6", "create_mysql_creds", "user_name=u6"));
        assertNull(client().getSecret("cli-t6"));
    }

    @Test
    void serverErrorAndWrongTokenThrow() throws Exception {
        System.setProperty("VAULT_AUTH_TOKEN", "wrong-token");
        assertThrows(CentralVaultClientException.class, () -> cli("t", "print_smtp_creds"));
        HttpServer server = failingServer();
        try {
            System.setProperty("VAULT_AUTH_TOKEN", ROOT_TOKEN);
            CentralVaultClientException e = assertThrows(CentralVaultClientException.class,
                    () -> cli("t", "create_redis_secret", "user_name=c3", "password=x", "uri=y"));
            assertTrue(e.getMessage().contains("500"), e.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
