/*
 * Tests HttpClientAccess and ResteasyClientAccess against local JDK HTTP and HTTPS servers on
 * ephemeral ports. It covers routing through a proxy taken from system properties, TLS with and
 * without a ServiceLoader-supplied trust store, DomainHostnameVerifier's domain matching, and
 * closing a Resteasy client. Tests change global state: system properties, the thread's context
 * class loader and a static trust store file. Each change is undone in finally, except the trust
 * store file, which later client builds would also see. Certificates are made by running the JDK's
 * keytool in a shared temp directory.
 */
package com.soltevo.oci.platform.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.common.TrustStoreCredentialProvider;
import com.soltevo.oci.jwt.JWTUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientAccessTest {
    /**
     * One password serves every key store, the trust store, and the provider's answer.
     */
    private static final String PASSWORD = "changeit";

    /** Trust store provider the tests make visible to the ServiceLoader. */
    public static class TestTrustStoreProvider implements TrustStoreCredentialProvider {
        /**
         * Static because the ServiceLoader creates the provider through its no-argument
         * constructor, so the file cannot be handed in any other way. Set it before a client is
         * built.
         */
        static File trustStore;

        @Override
        public String getTrustStorePassword() {
            return PASSWORD;
        }

        @Override
        public File getTrustStoreFile() {
            return trustStore;
        }
    }

    @TempDir
    static Path dir;

    @BeforeAll
    static void init() {
        // Prepares test JWT signing with a fixed secret, so clients can add the Bearer
        // Authorization header that the proxy test checks.
        JWTUtils.getTestJWTToken("http-client-test-secret-0123456789abcdef", "user");
        // the shared client is made before any test sets proxy properties
        HttpClientAccess.getInstance(-1);
    }

    /**
     * Returns "status body", for example "200 secure". The response is closed by
     * try-with-resources even if reading the body fails.
     */
    private static String get(CloseableHttpClient client, String url) throws IOException {
        try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
        }
    }

    /**
     * Sends the exact byte length, so the client reads a fixed-length body rather than a chunked
     * one.
     */
    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Test
    void requestsGoThroughTheConfiguredProxy() throws Exception {
        // Port 0 asks the system for a free port, which is read back for the properties below.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a proxy gets the absolute target URI; it answers itself instead of forwarding
        proxy.createContext("/", exchange -> reply(exchange, exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("Authorization").startsWith("Bearer ")));
        proxy.start();
        // Set before getInstance(5, false) so this newly built client picks up the proxy. Cleared
        // in finally so clients built by other tests connect directly.
        System.setProperty("au.proxy.host", "127.0.0.1");
        System.setProperty("au.proxy.port", String.valueOf(proxy.getAddress().getPort()));
        try {
            CloseableHttpClient client = HttpClientAccess.getInstance(5, false).get();
            // target.invalid is never resolved. The request reaches the local proxy with the
            // absolute URI, which it echoes back together with "true" for the Bearer header.
            assertEquals("200 http://target.invalid/ping true", get(client, "http://target.invalid/ping"));
            client.close();
        } finally {
            System.clearProperty("au.proxy.host");
            System.clearProperty("au.proxy.port");
            proxy.stop(0);
        }
    }

    /**
     * Runs keytool from the running JDK, merging stderr into stdout so a non-zero exit fails the
     * assertion with keytool's own output.
     */
    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    @Test
    void tlsWithSelfSignedTrustOrTrustStoreAndDomainHostnameCheck() throws Exception {
        // self-signed server certificate for svc.localhost: neither "localhost" nor 127.0.0.1 passes the
        // default hostname check
        String keyStore = dir.resolve("server.p12").toString();
        String cert = dir.resolve("server.cer").toString();
        String trustStore = dir.resolve("trust.p12").toString();
        // A 2048-bit RSA key pair for CN svc.localhost, valid for two days, in a PKCS12 store.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=svc.localhost, O=Test",
                "-validity", "2", "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        // The public certificate is exported and imported into a separate trust store, which the
        // provider later hands to the client.
        keytool("-exportcert", "-alias", "server", "-keystore", keyStore, "-storepass", PASSWORD, "-file", cert);
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert, "-keystore", trustStore,
                "-storetype", "PKCS12", "-storepass", PASSWORD);

        // The server's SSL context gets key managers only. Null trust managers suffice because the
        // server asks for no client certificate.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> reply(exchange, "secure"));
        server.start();
        int port = server.getAddress().getPort();
        try {
            // no provider: any self-signed certificate, no hostname check
            assertEquals("200 secure", get(HttpClientAccess.getInstance(-1).get(), "https://127.0.0.1:" + port + "/"));

            // a provider found through the ServiceLoader supplies the trust store
            TestTrustStoreProvider.trustStore = new File(trustStore);
            // A service file named after the provider interface lists the test provider's class.
            // The URLClassLoader over the "services" directory, with the previous loader as
            // parent, makes the file findable while still resolving the class itself.
            Path services = Files.createDirectories(dir.resolve("services/META-INF/services"));
            Files.writeString(services.resolve(TrustStoreCredentialProvider.class.getName()), TestTrustStoreProvider.class.getName());
            // The context loader is swapped only while the client is built and restored in
            // finally. The loader can be closed afterwards because the client already holds the
            // trust store.
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            CloseableHttpClient client;
            try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.resolve("services").toUri().toURL()}, previous)) {
                Thread.currentThread().setContextClassLoader(loader);
                client = HttpClientAccess.getInstance(5, false).get();
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
            // svc.localhost has only two labels, so its domain "localhost" covers no host
            assertThrows(SSLPeerUnverifiedException.class, () -> get(client, "https://localhost:" + port + "/"));
            // An IP address fails the same check.
            assertThrows(SSLPeerUnverifiedException.class, () -> get(client, "https://127.0.0.1:" + port + "/"));
            client.close();

            // svc.example.test covers the hosts of example.test, not a host that only ends in its letters
            String other = dir.resolve("other.p12").toString();
            // A second certificate, for CN svc.example.test, is used only for the verifier, not
            // for any server.
            keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=svc.example.test",
                    "-validity", "2", "-keystore", other, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            // A one-element chain holding just that certificate, read straight from its PKCS12
            // file.
            Certificate[] chain = {KeyStore.getInstance(new File(other), PASSWORD.toCharArray()).getCertificate("other")};
            // A dynamic proxy stands in for the session: getPeerCertificates returns the chain,
            // and every other method returns null, which is all the verifier calls here need.
            SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SSLSession.class},
                    (proxy, method, args) -> "getPeerCertificates".equals(method.getName()) ? chain : null);
            // web.example.test shares the domain example.test with the certificate's host, so it
            // passes. webexample.test only ends in the same letters, so it fails.
            assertTrue(new DomainHostnameVerifier().verify("web.example.test", session));
            assertFalse(new DomainHostnameVerifier().verify("webexample.test", session));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void resteasyClientGetsAndCloses() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> reply(exchange, "hello"));
        server.start();
        try {
            // A client with timeout 5. After close, get() returns null instead of the closed
            // client.
            ResteasyClientAccess access = ResteasyClientAccess.getInstance(5);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
            assertEquals("hello", access.get().target(url).request().get(String.class));
            access.close();
            assertNull(access.get());
        } finally {
            server.stop(0);
        }
    }
}
