/*
 * Tests CertificateDownloader and SSLCertificateCheckUtil against one local HTTPS server that
 * startServer starts before any test and stopServer stops after all of them. All tests share that
 * server and the temporary directory. The first test runs the downloader twice to show that it
 * stores an untrusted chain once and then leaves the store alone. The last test shows that a
 * default HttpsURLConnection refuses the self-signed certificate until checks are disabled.
 */
package com.seldania.commons.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Certificate download into a key store and the SSL check switch, against a throwaway TLS server
 * on 127.0.0.1 with a self-signed certificate.
 */
class CertificateDownloaderTest {

    /**
     * Static so the directory already exists for BeforeAll; it holds both the server's key store
     * and the stores the tests write.
     */
    @TempDir
    static Path dir;
    static HttpsServer server;

    @BeforeAll
    static void startServer() throws Exception {
        File serverStore = dir.resolve("server.p12").toFile();
        // Runs the JDK's keytool to make a self-signed RSA key pair for CN=localhost, valid for
        // two days, in a PKCS12 file; inheritIO sends its output to the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", serverStore.getPath(),
                "-storepass", "changeit").inheritIO().start();
        // A non-zero exit means there is no usable key store, so setup stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(serverStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and the trust side
        // falls back to defaults.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, and the tests read it back from getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // A length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void downloadsAnUntrustedChainOnceAndThenFindsItTrusted() throws Exception {
        String storePath = dir.resolve("trust.jks").toString();
        CertificateDownloader downloader = new CertificateDownloader(storePath, "secret");
        int port = server.getAddress().getPort();

        downloader.downloadIfNeeded("127.0.0.1", port, 5000);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(storePath)) {
            store.load(in, "secret".toCharArray());
        }
        // The new store holds exactly one entry, so nothing besides the downloaded chain was
        // written.
        assertEquals(Collections.singletonList("127.0.0.1-1"), Collections.list(store.aliases()));
        long written = new File(storePath).lastModified();

        // The chain is trusted now: the handshake succeeds and the store is left as it is.
        downloader.downloadIfNeeded("127.0.0.1", port, 5000);
        // An unchanged modification time shows the second call did not rewrite the file.
        assertEquals(written, new File(storePath).lastModified());
        assertNotNull(downloader.loadCertificates());
    }

    @Test
    void loadingAMissingStoreFails() {
        CertificateDownloader downloader = new CertificateDownloader(dir.resolve("none.jks").toString(), "secret");
        assertThrows(CertificateDownloaderException.class, downloader::loadCertificates);
    }

    @Test
    void disablingCertificateChecksLetsHttpsUrlConnectionTrustAnyServer() throws Exception {
        URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/");
        HttpsURLConnection refused = (HttpsURLConnection) url.openConnection();
        // Default trust rejects the self-signed chain during the handshake, which getResponseCode
        // triggers.
        assertThrows(SSLHandshakeException.class, refused::getResponseCode);

        SSLCertificateCheckUtil.disableSSLCertificateChecks();
        HttpsURLConnection accepted = (HttpsURLConnection) url.openConnection();
        assertEquals(200, accepted.getResponseCode());
    }
}
