/*
 * Sets up, once per JVM, what the module's tests share. A static initializer creates the temp home
 * and config directory and sets the properties pointing to them. It also registers JndiFactory, so
 * that every new InitialContext lookup returns the local MariaDB pool. Helpers create and drop
 * per-test databases and generate the key and trust stores that the TLS tests need, all under one
 * store password. The static block runs on first use of TestEnv, so a test must touch TestEnv
 * before calling code that reads those properties.
 */
package com.soltevo.oci.platform.common;

import com.soltevo.oci.platform.common.db.SqlFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Shared by the tests of this module (one JVM): a temp home set as seldania.home and
 * jboss.server.config.dir before any class reads them, MariaDB on 127.0.0.1:3306 (root) with
 * databases of the tests' own names, a JNDI context serving that pool, and key stores for TLS.
 */
public final class TestEnv {
    public static final Path HOME;
    public static final Path CONF;
    /**
     * The one password used for every key store, trust store and key entry these helpers write or
     * read.
     */
    public static final String STORE_PASSWORD = "changeit";

    static {
        try {
            // Creation failures are rethrown unchecked, because a static initializer cannot throw
            // checked exceptions, and the class then fails to initialize.
            HOME = Files.createTempDirectory("platform-home");
            CONF = Files.createDirectories(HOME.resolve("server-conf"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("seldania.home", HOME.toString());
        System.setProperty("jboss.server.config.dir", CONF.toString());
        // Makes every new InitialContext use JndiFactory, so code that looks up its pool through
        // JNDI gets the local MariaDB.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JndiFactory.class.getName());
        // Deletes the temp home at JVM exit and ignores any errors while doing so.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(HOME.toFile())));
    }

    private TestEnv() {
    }

    public static DataSource dataSource(int port) throws SQLException {
        MariaDbDataSource dataSource = new MariaDbDataSource();
        // Connects as root with no default database, so callers qualify table names.
        // connectTimeout limits a connect to a closed port to three seconds.
        dataSource.setUrl("jdbc:mariadb://127.0.0.1:" + port + "/?user=root&connectTimeout=3000");
        return dataSource;
    }

    public static DataSource dataSource() throws SQLException {
        return dataSource(3306);
    }

    /** A fresh name prefix such as "p7k2x9_"; SqlFile turns "sanscreen." into "<prefix>sanscreen.". */
    public static String newPrefix() {
        // The prefix is "p7" plus nanoTime in base 36 plus "_". For example, nanoTime 1000 gives
        // "p7rs_".
        return "p7" + Long.toString(System.nanoTime(), 36) + "_";
    }

    /**
     * Creates "<prefix>sanscreen" with the schema shipped in the main code, run through SqlFile,
     * and makes it the sanscreen database (DbConfig).
     */
    public static String createSanscreenDb(String prefix) throws Exception {
        String db = prefix + "sanscreen";
        // The same root connection runs both the CREATE and the schema script. SqlFile loads
        // sanscreen.sql from the resource folder beside its own class and applies prefix to the
        // "sanscreen." names in it.
        try (Connection connection = dataSource().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE DATABASE " + db);
            SqlFile.executeFile(connection, "sanscreen.sql", SqlFile.class, "", "/com/soltevo/oci/platform/common/db/", prefix);
        }
        // The property is set only after the schema is in place, so code reading it never sees a
        // half-built database.
        System.setProperty("sanscreen.db.name", db);
        return db;
    }

    public static void dropDb(String db) throws SQLException {
        try (Connection connection = dataSource().getConnection(); Statement statement = connection.createStatement()) {
            // IF EXISTS makes dropping a database that was never created, or is already gone, a
            // no-op.
            statement.executeUpdate("DROP DATABASE IF EXISTS " + db);
        }
    }

    /** Answers every JNDI lookup (the server's pool name) with the MariaDB data source. */
    public static class JndiFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // A dynamic proxy implements Context. Its lookup returns a new dataSource() whatever
            // the name, and every other method, close included, returns null.
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Context.class},
                    (proxy, method, args) -> "lookup".equals(method.getName()) ? dataSource() : null);
        }
    }

    /** A PKCS12 key store with a self-signed RSA key for 127.0.0.1 (alias "server"), made by keytool. */
    public static Path serverKeyStore(Path dir) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        // Uses the keytool of the running JDK, so no tool on the PATH is needed. The IP subject
        // alternative name lets host checks against the loopback address succeed.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps keytool from blocking on a full pipe, and the
        // output goes into the exception message on failure.
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        return keyStore;
    }

    public static KeyStore load(Path keyStore) throws Exception {
        // Stores from serverKeyStore are PKCS12 and protected by STORE_PASSWORD.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    public static SSLContext serverContext(Path keyStore) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key entry's password is the store password, as serverKeyStore set them both.
        keyManagers.init(load(keyStore), STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave those to the JSSE defaults, since the
        // server only needs to present its own key.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** A trust store of the default type holding the server's certificate, or empty when keyStore is null. */
    public static Path trustStore(Path keyStore, Path file) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) starts an empty store, so with a null keyStore the written file holds
        // no certificate and trusts nothing.
        trust.load(null, null);
        if (keyStore != null) {
            // Copies only the "server" certificate, not its private key.
            trust.setCertificateEntry("server", load(keyStore).getCertificate("server"));
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        return file;
    }
}
