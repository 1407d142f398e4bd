/*
 * Starts, once per class, a private MariaDB server that accepts only TLS connections and a
 * VaultStubServer. It then stores the tenant's user and password through CentralVaultClientAccess
 * and sets the system properties that ConnectionHelper.newConnectionNoEjb reads to find the
 * tenant, host and database. Each test opens a connection through that path and asks the server
 * who, where and how it is connected. The trust store property is set inside a test and cleared
 * after each one, so a test that does not set it sees the server certificate as untrusted.
 * stopServers clears everything in PROPERTIES and stops both servers.
 */
package com.soltevo.oci.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.central.vault.CentralVaultClientAccess;
import com.soltevo.oci.central.vault.TenantSecret;
import com.soltevo.oci.platform.common.table.ConnectionHelper;
import com.soltevo.oci.platform.common.table.SimpleTypeQuery;
import com.soltevo.oci.stubs.vault.VaultStubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The no-JNDI JDBC path (-Dno.jndi=true). It insists on TLS with a checked server certificate, so
 * this test starts its own mariadbd on a free 127.0.0.1 port with a certificate made by openssl,
 * trusted through the JVM trust store. The tenant's credentials come from the central vault
 * stand-in, or from the DBS stand-in with TENANT_USE_DBS=true.
 */
class NoJndiConnectionTest {
    /**
     * A base-36 form of System.nanoTime gives the tenant a name that is unlikely to repeat between
     * runs.
     */
    private static final String TENANT = "tenant-" + Long.toString(System.nanoTime(), 36);
    private static final String DB = "tenantdb";
    /**
     * Lists every system property that this class or its tests may set. stopServers clears them
     * all so that later test classes in the same JVM do not inherit this setup.
     */
    private static final List<String> PROPERTIES = List.of("no.jndi", "tenant.id", "JDBC_HOST", "sanscreen.db.name",
            "javax.net.ssl.trustStore", "VAULT_HTTP_SCHEME", "VAULT_HOST_NAME", "VAULT_HOST_PORT", "IS_VAULT_SECURE",
            "VAULT_AUTH_TOKEN", "TENANT_USE_DBS", "dbs.username", "dbs.password", "dbs.read.write.cluster");

    @TempDir
    static Path dir;
    private static Process mariadbd;
    private static VaultStubServer vault;
    private static int port;

    /**
     * Runs a tool in the temp directory and sends its output to "<tool>.log" there. It throws if
     * the tool does not exit with code 0 within 60 seconds, and those log files are what to read
     * when setup fails.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(Path.of(command[0]).getFileName() + ".log").toFile()).start();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed");
        }
    }

    @BeforeAll
    static void startTlsMariaDbAndVault() throws Exception {
        // Skips the whole class, rather than failing it, on machines without the server and
        // openssl binaries.
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/sbin/mariadbd")) && Files.isExecutable(Path.of("/usr/bin/openssl")),
                "needs mariadbd, mariadb-install-db and openssl");
        // The certificate names the loopback address both as CN and as an IP subject alternative
        // name, so a client that checks the host against the certificate accepts it for that
        // address.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem", "-days", "2",
                "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1");
        String user = System.getProperty("user.name");
        // Creates a fresh data directory owned by the current user, with normal root
        // authentication, so that the admin connection below can log in as root over TCP.
        run("mariadb-install-db", "--no-defaults", "--datadir=" + dir.resolve("data"), "--user=" + user,
                "--auth-root-authentication-method=normal", "--skip-test-db");
        // Binding port 0 and closing the socket yields a port that was free a moment ago. mariadbd
        // gets it only if nothing else takes it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // --require-secure-transport=ON makes the server refuse every non-TLS client, so every
        // connection the tests open must use TLS.
        mariadbd = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + dir.resolve("data"), "--user=" + user,
                "--bind-address=127.0.0.1", "--port=" + port, "--socket=" + dir.resolve("mariadbd.sock"), "--pid-file=" + dir.resolve("mariadbd.pid"),
                "--ssl-cert=" + dir.resolve("cert.pem"), "--ssl-key=" + dir.resolve("key.pem"), "--require-secure-transport=ON")
                .redirectErrorStream(true).redirectOutput(dir.resolve("mariadbd.log").toFile()).start();

        MariaDbDataSource admin = new MariaDbDataSource();
        // The admin connection trusts any server certificate, since it only creates the database
        // and the user and is not what is under test.
        admin.setUrl("jdbc:mariadb://127.0.0.1:" + port + "/?user=root&useSSL=true&trustServerCertificate=true");
        Connection connection = null;
        // Retries every 200 ms while the server starts. It gives up after 30 seconds, or at once
        // if mariadbd has exited, and then rethrows the last connection failure.
        for (long deadline = System.currentTimeMillis() + 30_000; connection == null; Thread.sleep(200)) {
            try {
                connection = admin.getConnection();
            } catch (SQLException e) {
                if (System.currentTimeMillis() > deadline || !mariadbd.isAlive()) {
                    throw e;
                }
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE DATABASE " + DB);
            statement.executeUpdate("CREATE USER 'tenantuser'@'127.0.0.1' IDENTIFIED BY 'tenant-pw'");
            statement.executeUpdate("GRANT ALL ON " + DB + ".* TO 'tenantuser'@'127.0.0.1'");
        } finally {
            connection.close();
        }

        // Writes a trust store that holds only the generated certificate. The tests point
        // javax.net.ssl.trustStore at it to make the server trusted.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (InputStream in = Files.newInputStream(dir.resolve("cert.pem"))) {
            trust.setCertificateEntry("mariadb", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("trust.p12"))) {
            trust.store(out, "changeit".toCharArray());
        }

        // Port 0 lets the server choose a free port, which getPort reads back for VAULT_HOST_PORT.
        vault = VaultStubServer.start(0, "root-token");
        System.setProperty("VAULT_HTTP_SCHEME", "http");
        System.setProperty("VAULT_HOST_NAME", "127.0.0.1");
        System.setProperty("VAULT_HOST_PORT", String.valueOf(vault.getPort()));
        System.setProperty("IS_VAULT_SECURE", "false");
        System.setProperty("VAULT_AUTH_TOKEN", "root-token");
        // Stores, under TENANT, the user name and password that the vault path is expected to hand
        // to the connection.
        CentralVaultClientAccess.getInstance().createSecret(TenantSecret.createInstance(TENANT, "tenant-pw", "tenantuser"));

        // These four properties select the no-JNDI path and give it the tenant id, the host with
        // its port, and the database name.
        System.setProperty("no.jndi", "true");
        System.setProperty("tenant.id", TENANT);
        System.setProperty("JDBC_HOST", "127.0.0.1:" + port);
        System.setProperty("sanscreen.db.name", DB);
    }

    @AfterEach
    void dropTrust() {
        // Clearing the trust store after every test means anUntrustedServerCertificateIsRefused
        // never has a store pointing at the certificate, whatever order the tests run in.
        System.clearProperty("javax.net.ssl.trustStore");
    }

    @AfterAll
    static void stopServers() throws Exception {
        PROPERTIES.forEach(System::clearProperty);
        if (vault != null) {
            vault.stop();
        }
        if (mariadbd != null) {
            mariadbd.destroy();
            mariadbd.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Returns the current user, the current database and the first three characters of the
     * SSL_VERSION status, so for example "TLSv1.3" becomes "TLS". The connection is closed in
     * finally even when a query throws.
     */
    private static List<String> whoAndWhereAndHow() throws Exception {
        Connection connection = ConnectionHelper.newConnectionNoEjb();
        try {
            SimpleTypeQuery<String> query = new SimpleTypeQuery<>(connection);
            return List.of(query.get("SELECT CURRENT_USER()"), query.get("SELECT DATABASE()"),
                    query.get("SELECT VARIABLE_VALUE FROM information_schema.SESSION_STATUS WHERE VARIABLE_NAME = 'SSL_VERSION'").substring(0, 3));
        } finally {
            ConnectionHelper.close(connection);
        }
    }

    @Test
    void tenantSecretFromTheCentralVaultOpensATlsConnection() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        assertEquals(List.of("tenantuser@127.0.0.1", DB, "TLS"), whoAndWhereAndHow());
    }

    @Test
    void dbsAnswersTheCredentialsWhenTenantUsesDbs() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        // With TENANT_USE_DBS, the user, password and database come from the dbs.* properties
        // instead of the vault. TENANT_USE_DBS is cleared in finally so other tests go back to the
        // vault, while the dbs.* values remain until stopServers.
        System.setProperty("TENANT_USE_DBS", "true");
        System.setProperty("dbs.username", "tenantuser");
        System.setProperty("dbs.password", "tenant-pw");
        System.setProperty("dbs.read.write.cluster", DB);
        try {
            assertEquals(List.of("tenantuser@127.0.0.1", DB, "TLS"), whoAndWhereAndHow());
        } finally {
            System.clearProperty("TENANT_USE_DBS");
        }
    }

    @Test
    void anUntrustedServerCertificateIsRefused() throws Exception {
        // No exception comes from newConnectionNoEjb itself. The refusal only shows on the first
        // statement, as asserted next.
        Connection connection = ConnectionHelper.newConnectionNoEjb();
        SQLException refused = assertThrows(SQLException.class, connection::createStatement);
        // "PKIX path building failed" is the JSSE message for a server certificate that no trusted
        // chain reaches.
        assertTrue(refused.getMessage().contains("PKIX path building failed"), refused.getMessage());
        ConnectionHelper.close(connection);
    }
}
