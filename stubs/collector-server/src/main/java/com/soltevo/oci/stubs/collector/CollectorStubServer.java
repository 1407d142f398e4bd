/*
 * STAND-IN for the service collector (ci-service-collector), which cannot be had here. It serves
 * only what ExtendedDataClient reads: GET /rest/v1/collector/patch/metadata over HTTPS on
 * 127.0.0.1, answering the extended metadata JSON document it was given for the tenant named in
 * the caller's JWT (404 when it has none). The JWT is checked with 008_jwt's keys (JWTUtils) and
 * must carry the system_admin role.
 */
package com.soltevo.oci.stubs.collector;

import com.soltevo.oci.jwt.ExpiredTokenException;
import com.soltevo.oci.jwt.InvalidTokenException;
import com.soltevo.oci.jwt.JWTAuthData;
import com.soltevo.oci.jwt.JWTUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Programmatic use: {@code start(port, dir)} (port 0 picks a free one; a self-signed key for
 * localhost/127.0.0.1 is made in dir, with a trust store beside it), {@code putMetadata(tenant,
 * json)}, {@code getUrl()}, {@code getTrustStore()}/{@code getTrustStorePassword()}, {@code stop()}.
 */
public class CollectorStubServer {

    public static final String METADATA_PATH = "/rest/v1/collector/patch/metadata";
    public static final String REQUIRED_ROLE = "system_admin";

    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final Path trustStore;
    private final String storePassword;

    private CollectorStubServer(HttpsServer server, Path trustStore, String storePassword) {
        this.server = server;
        this.trustStore = trustStore;
        this.storePassword = storePassword;
    }

    public static CollectorStubServer start(int port, Path dir) throws Exception {
        Files.createDirectories(dir);
        String password = UUID.randomUUID().toString();
        Path keyStore = dir.resolve("collector-keystore.p12");
        Path trustStore = dir.resolve("collector-truststore.p12");
        Files.deleteIfExists(keyStore);
        makeKeyStore(keyStore, password);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("collector", keys.getCertificate("collector"));
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "collector-stub");
            t.setDaemon(true);
            return t;
        }));
        CollectorStubServer stub = new CollectorStubServer(server, trustStore, password);
        server.createContext(METADATA_PATH, stub::handle);
        server.start();
        return stub;
    }

    private static void makeKeyStore(Path keyStore, String password) throws Exception {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "collector", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** Gives the tenant a metadata document; null takes it away again. */
    public void putMetadata(String tenantId, String json) {
        if (json == null) {
            documents.remove(tenantId);
        } else {
            documents.put(tenantId, json);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the setting service.collector.url. */
    public String getUrl() {
        return "https://127.0.0.1:" + getPort();
    }

    public Path getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return storePassword;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !METADATA_PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, null);
                return;
            }
            String header = exchange.getRequestHeaders().getFirst(JWTUtils.JWT_HEADER_NAME);
            if (header == null || !header.startsWith(JWTUtils.JWT_PREFIX)) {
                reply(exchange, 401, null);
                return;
            }
            JWTAuthData auth;
            try {
                auth = JWTUtils.fromJWT(header.substring(JWTUtils.JWT_PREFIX.length()));
            } catch (InvalidTokenException | ExpiredTokenException e) {
                reply(exchange, 401, null);
                return;
            }
            if (auth.getRoles() == null || !auth.getRoles().contains(REQUIRED_ROLE)) {
                reply(exchange, 403, null);
                return;
            }
            String document = auth.getTenant() == null ? null : documents.get(auth.getTenant());
            reply(exchange, document == null ? 404 : 200, document);
        } catch (RuntimeException e) {
            reply(exchange, 500, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Arguments: port dir [tenant=file.json ...]. JWTs are checked with JWTUtils' keys, e.g. the
     * JWT_SECRET environment variable.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CollectorStubServer <port> <dir> [tenant=metadata.json ...]");
            System.exit(2);
        }
        CollectorStubServer stub = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] tenantFile = args[i].split("=", 2);
            stub.putMetadata(tenantFile[0], Files.readString(Paths.get(tenantFile[1])));
        }
        System.out.println(String.format("Collector stand-in listening on %s, trust store %s (PKCS12, password %s)",
                stub.getUrl(), stub.getTrustStore(), stub.getTrustStorePassword()));
    }

}
