/*
 * Starts TLS servers on the loopback address that present a self-signed certificate from TestEnv,
 * and checks CertificateManager and FileChecker against them. makeCertificate builds one key store
 * and one server SSLContext for the class. Each test makes its own trust store from them: an empty
 * one makes the certificate untrusted, and one holding the certificate makes it trusted. The HTTPS
 * test sets the JVM trust store properties and clears them in finally, so other tests keep the
 * default trust.
 */
package com.soltevo.oci.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.platform.common.cert.CertificateManager;
import com.soltevo.oci.platform.common.cert.CertificateSummary;
import com.soltevo.oci.platform.common.http.FileChecker;
import com.soltevo.oci.platform.common.http.FileChecker.RemoteFile;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CertificateManager and FileChecker against throwaway TLS servers on 127.0.0.1 with a
 * self-signed certificate.
 */
class TlsServersTest {
    @TempDir
    static Path dir;
    /**
     * Made once in makeCertificate and shared by both tests. It is also where the certificate
     * copied into trust stores comes from.
     */
    private static Path serverKeyStore;
    private static SSLContext serverContext;

    @BeforeAll
    static void makeCertificate() throws Exception {
        serverKeyStore = TestEnv.serverKeyStore(dir);
        serverContext = TestEnv.serverContext(serverKeyStore);
    }

    @Test
    void certificateManagerStoresAnUntrustedLdapsCertificateOnce() throws Exception {
        // An empty trust store, so CertificateManager sees the server's certificate as untrusted
        // and has to store it.
        Path trustStore = TestEnv.trustStore(null, dir.resolve("ldap-trust.p12"));
        // An ephemeral port with a backlog of 5, bound to the loopback address only.
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Accepts connections one after another and completes each handshake, so the client
            // can read the certificate chain. Failures are swallowed so the loop keeps going until
            // try-with-resources closes the socket.
            Thread acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        ((SSLSocket) socket).startHandshake();
                    } catch (IOException e) {
                        // client gave up on the handshake, or the server closed
                    }
                }
            });
            // A daemon thread, so a thread blocked in accept never keeps the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();

            CertificateManager manager = new CertificateManager(trustStore.toString(), TestEnv.STORE_PASSWORD);
            // The returned list names only what this call added to the trust store file, and 5000
            // is the timeout passed along.
            List<CertificateSummary> added = manager.downloadIfNeeded("127.0.0.1", server.getLocalPort(), 5000);
            assertEquals(List.of("ldaps-127.0.0.1-1"), added.stream().map(CertificateSummary::getAlias).collect(Collectors.toList()));
            // now trusted: nothing more to store
            assertTrue(manager.downloadIfNeeded("127.0.0.1", server.getLocalPort(), 5000).isEmpty());
            // The second call added nothing, so the store still holds exactly one certificate.
            assertEquals(1, manager.getCertificateSummaries().size());
        }
    }

    @Test
    void fileCheckerFetchesTheGateFileOverHttps() throws Exception {
        String lastModified = "Mon, 14 Dec 2026 10:00:00 GMT";
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // The handler answers 304 with no body (-1) when If-Modified-Since equals the exact
        // Last-Modified string it sends, and otherwise 200 with the body and that header. Paths
        // outside this context get 404 from the server.
        server.createContext("/gate/signature.txt", exchange -> {
            if (lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = "signature-v2".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Last-Modified", lastModified);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        Path trustStore = TestEnv.trustStore(serverKeyStore, dir.resolve("https-trust.p12"));
        // Points the JVM trust store at the file holding the server certificate. Both properties
        // are cleared in finally.
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TestEnv.STORE_PASSWORD);
        try {
            FileChecker checker = new FileChecker(FileChecker.Protocol.HTTPS, "127.0.0.1", server.getAddress().getPort());
            StringBuilder parsed = new StringBuilder();
            checker.processFile("/gate/signature.txt", in -> parsed.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            assertEquals("signature-v2", parsed.toString());
            // The missing path gets 404, which processFile reports as IOException.
            assertThrows(IOException.class, () -> checker.processFile("/gate/missing.txt", in -> { }));

            // Passing null fetches the file in full, since the handler's 304 only fires on an
            // exact header match.
            RemoteFile file = checker.getIfModifiedSince("/gate/signature.txt", null);
            assertEquals("signature-v2", file.getContent());
            assertEquals(lastModified, file.getLastModifiedTime());
            // Passing back the received Last-Modified value makes the server answer 304, for which
            // getIfModifiedSince returns null.
            assertNull(checker.getIfModifiedSince("/gate/signature.txt", file.getLastModifiedTime()));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            // stop(0) shuts the server down at once, without waiting for exchanges to finish.
            server.stop(0);
        }
    }
}
