/*
 * STAND-IN: a small acquisition server, standing in for the server the security admin tool
 * (013_tool) talks to (outside code, not to be had). JDK com.sun.net.httpserver only; binds
 * 127.0.0.1.
 *
 * What it does:
 * - HTTPS GET /rest/v1/au/login/<tenant>: requires the client certificate of an enrolled
 *   acquisition unit (AU) of that tenant and answers 200 with a fresh token in the Authorization
 *   header (401 without a known certificate, 403 for another tenant);
 * - POST AcquisitionServerSessionEjbHttpClient.PATH + getAcquisitionUnitByUuid/1, rekeyDatasources/2
 *   and rekeyDatasources/3 (011's RMI-over-HTTP: typed JSON through ObjectMapperAccess, errors as
 *   RmiHttpThrowableMapper writes them), each needing "Authorization: Bearer <login token>" and
 *   allowed on the caller's own unit only. It keeps one unit per uuid with its data-source
 *   secrets: in plain text until the AU first hands back a re-encrypted map; rekeyDatasources/2
 *   answers them encrypted with the public key it is sent (007's VaultUtils format), or as stored
 *   once stored encrypted; rekeyDatasources/3 stores the map it receives (true) when it holds the
 *   same data sources and attribute names (else false);
 * - enrol: writes what the server's enrolment leaves in an AU runtime directory: conf/vault (with
 *   the key/trust store passwords), conf/acqkeys/au-key-<uuid>.keystore (the AU client key),
 *   conf/cert/au-trust-<uuid>.keystore (trusting this server), conf/tokens/context-<uuid>.data
 *   (the one-time token naming serverUrl, auloginUrl, uuid, tenant, onetimeTokenId) and the
 *   default vault zip securityadmin/cloudinsights-default-acq-vault.zip.
 * Its own state (server key, units) lives in a state directory.
 *
 * Start: AcquisitionServerStub enrol <stateDir> <runtimeDir> <port> <tenant>
 *        AcquisitionServerStub serve <stateDir> <port>
 */
package com.soltevo.oci.stubs.acquisition;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAttribute;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSessionEjbHttpClient;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSessionEjbHttpClient.RekeyRequest;
import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.common.vault.VaultBuilder;
import com.soltevo.oci.common.vault.VaultFactory;
import com.soltevo.oci.common.vault.VaultUtils;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;
import com.soltevo.oci.platform.http.jackson.config.mapper.RmiHttpThrowableMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.core.Response;

public class AcquisitionServerStub implements AutoCloseable {

    private static final String LOGIN_PATH = "/rest/v1/au/login/";
    private static final char[] SERVER_STORE_PASSWORD = "stand-in".toCharArray();

    private final Path stateDir;
    private final KeyStore serverKeyStore;
    private final Map<String, Unit> units = new ConcurrentHashMap<>();
    private final Map<String, String> tokenToUuid = new ConcurrentHashMap<>();
    private final AtomicInteger refusals = new AtomicInteger();
    private final ObjectMapper rmiMapper = ObjectMapperAccess.getInstance().get();
    private final ObjectMapper stateMapper = new ObjectMapper();
    private HttpsServer server;

    /** What the stand-in keeps of one acquisition unit. */
    public static class Unit {
        public long id;
        public String tenant;
        public String certificate;
        public boolean encrypted;
        public Map<Long, Map<String, String>> secrets = new LinkedHashMap<>();
    }

    public AcquisitionServerStub(Path stateDir) throws Exception {
        this.stateDir = stateDir;
        Files.createDirectories(stateDir);
        Path serverStore = stateDir.resolve("server.p12");
        if (!Files.exists(serverStore)) {
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-keystore", serverStore.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(SERVER_STORE_PASSWORD), "-keypass", new String(SERVER_STORE_PASSWORD));
        }
        serverKeyStore = load(serverStore, SERVER_STORE_PASSWORD);
        Path state = stateDir.resolve("state.json");
        if (Files.exists(state)) {
            units.putAll(stateMapper.readValue(state.toFile(),
                    stateMapper.getTypeFactory().constructMapType(HashMap.class, String.class, Unit.class)));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 5 && args[0].equals("enrol")) {
            String uuid = new AcquisitionServerStub(Path.of(args[1]))
                    .enrol(Path.of(args[2]), args[4], "https://127.0.0.1:" + Integer.parseInt(args[3]));
            System.out.println("Enrolled acquisition unit " + uuid + " of tenant " + args[4] + " in " + args[2]);
        } else if (args.length == 3 && args[0].equals("serve")) {
            AcquisitionServerStub stub = new AcquisitionServerStub(Path.of(args[1]));
            int port = stub.start(Integer.parseInt(args[2]));
            System.out.println("Acquisition server stand-in listening on https://127.0.0.1:" + port);
        } else {
            System.out.println("Usage: enrol <stateDir> <runtimeDir> <port> <tenant> | serve <stateDir> <port>");
            System.exit(2);
        }
    }

    /** Starts serving on 127.0.0.1 (port 0 takes a free one) and returns the port. */
    public int start(int port) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeyStore, SERVER_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), new TrustManager[] {new EnrolledUnitsTrustManager()}, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                // wanted, not needed: the RMI calls authenticate with the login token instead
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext(LOGIN_PATH, this::login);
        server.createContext(AcquisitionServerSessionEjbHttpClient.PATH, this::rmi);
        server.start();
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The next n stores of a re-encrypted map are refused (answered false). */
    public void refuseRekeys(int n) {
        refusals.set(n);
    }

    public Unit getUnit(String uuid) {
        return units.get(uuid);
    }

    /**
     * Enrols a new acquisition unit of the tenant into the runtime directory, for a server reached
     * at serverUrl, and returns its uuid.
     */
    public String enrol(Path runtimeDir, String tenant, String serverUrl) throws Exception {
        String uuid = UUID.randomUUID().toString();
        Path conf = runtimeDir.resolve("conf");
        Path vaultDir = conf.resolve("vault");
        if (!Files.exists(vaultDir.resolve("vault.jceks"))) {
            new VaultBuilder(vaultDir, new File(System.getProperty("java.home"))).build();
        }
        Vault vault = VaultFactory.getVault(vaultDir);

        String keyStorePassword = newPassword();
        Path keyStore = conf.resolve("acqkeys").resolve("au-key-" + uuid + ".keystore");
        Files.createDirectories(keyStore.getParent());
        keytool("-genkeypair", "-alias", "au", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + uuid, "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", keyStorePassword, "-keypass", keyStorePassword);
        Certificate auCertificate = load(keyStore, keyStorePassword.toCharArray()).getCertificate("au");

        String trustStorePassword = newPassword();
        Path trustStore = conf.resolve("cert").resolve("au-trust-" + uuid + ".keystore");
        Files.createDirectories(trustStore.getParent());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", serverKeyStore.getCertificate("server"));
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, trustStorePassword.toCharArray());
        }
        vault.store("keystore_new_password." + uuid, keyStorePassword);
        vault.store("truststore_new_password." + uuid, trustStorePassword);

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("serverUrl", serverUrl);
        payload.put("auloginUrl", serverUrl);
        payload.put("uuid", uuid);
        payload.put("tenant", tenant);
        payload.put("onetimeTokenId", UUID.randomUUID().toString());
        Base64.Encoder b64 = Base64.getEncoder();
        String rawToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(stateMapper.writeValueAsBytes(payload)) + "."
                + b64.encodeToString(new BigInteger(128, new SecureRandom()).toByteArray());
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("version", 1);
        context.put("creationTimeMs", System.currentTimeMillis());
        context.put("uuid", uuid);
        context.put("rawToken", rawToken);
        Path contextFile = conf.resolve("tokens").resolve("context-" + uuid + ".data");
        Files.createDirectories(contextFile.getParent());
        stateMapper.writeValue(contextFile.toFile(), context);

        writeDefaultVaultZip(runtimeDir.resolve("securityadmin").resolve("cloudinsights-default-acq-vault.zip"));

        Unit unit = new Unit();
        unit.id = units.values().stream().mapToLong(u -> u.id).max().orElse(0L) + 1;
        unit.tenant = tenant;
        unit.certificate = b64.encodeToString(auCertificate.getEncoded());
        for (long ds = 1; ds <= 2; ds++) {
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("password", newPassword());
            unit.secrets.put(unit.id * 100 + ds, attributes);
        }
        units.put(uuid, unit);
        saveState();
        return uuid;
    }

    private void writeDefaultVaultZip(Path zip) throws Exception {
        Path defaultVault = stateDir.resolve("default-vault");
        if (!Files.exists(defaultVault.resolve("vault.jceks"))) {
            new VaultBuilder(defaultVault, new File(System.getProperty("java.home"))).build();
        }
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip));
             Stream<Path> files = Files.list(defaultVault)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                out.putNextEntry(new ZipEntry("vault/" + file.getFileName()));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        try (exchange) {
            String tenant = exchange.getRequestURI().getPath().substring(LOGIN_PATH.length());
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String uuid = null;
            try {
                Certificate[] peer = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
                uuid = uuidOf(peer[0]);
            } catch (SSLPeerUnverifiedException e) {
                // no client certificate
            }
            if (uuid == null) {
                exchange.sendResponseHeaders(401, -1);
            } else if (!units.get(uuid).tenant.equals(tenant)) {
                exchange.sendResponseHeaders(403, -1);
            } else {
                String token = UUID.randomUUID().toString();
                tokenToUuid.put(token, uuid);
                exchange.getResponseHeaders().add("Authorization", token);
                exchange.sendResponseHeaders(200, -1);
            }
        }
    }

    private void rmi(HttpExchange exchange) throws IOException {
        try (exchange) {
            int status = 200;
            byte[] body;
            try {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String uuid = auth != null && auth.startsWith("Bearer ") ? tokenToUuid.get(auth.substring(7)) : null;
                if (uuid == null) {
                    status = 401;
                    throw new SecurityException("Not logged in");
                }
                body = rmiMapper.writeValueAsBytes(call(uuid,
                        exchange.getRequestURI().getPath().substring(AcquisitionServerSessionEjbHttpClient.PATH.length()),
                        exchange.getRequestBody()));
            } catch (Throwable t) {
                Response response = new RmiHttpThrowableMapper().toResponse(t);
                status = status == 200 ? response.getStatus() : status;
                body = (byte[]) response.getEntity();
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private Object call(String callerUuid, String method, InputStream request) throws Exception {
        Unit caller = units.get(callerUuid);
        switch (method) {
            case "getAcquisitionUnitByUuid/1": {
                Unit unit = units.get(rmiMapper.readValue(request, String.class));
                // a unit sees itself only
                return unit == caller ? new AcquisitionUnit(unit.id) : null;
            }
            case "rekeyDatasources/2": {
                RekeyRequest rekey = rmiMapper.readValue(request, RekeyRequest.class);
                checkOwn(caller, rekey.auId);
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rekey.publicKey));
                Map<Long, Map<String, DataSourceAttribute>> result = new HashMap<>();
                for (Map.Entry<Long, Map<String, String>> ds : caller.secrets.entrySet()) {
                    Map<String, DataSourceAttribute> attributes = new HashMap<>();
                    for (Map.Entry<String, String> secret : ds.getValue().entrySet()) {
                        DataSourceAttribute attribute = new DataSourceAttribute();
                        attribute.setValue(caller.encrypted ? secret.getValue() : VaultUtils.encrypt(publicKey, secret.getValue()));
                        attributes.put(secret.getKey(), attribute);
                    }
                    result.put(ds.getKey(), attributes);
                }
                return result;
            }
            case "rekeyDatasources/3": {
                RekeyRequest rekey = rmiMapper.readValue(request, RekeyRequest.class);
                checkOwn(caller, rekey.auId);
                Map<Long, Map<String, String>> received = new LinkedHashMap<>();
                rekey.attributes.forEach((ds, attributes) -> {
                    Map<String, String> values = new LinkedHashMap<>();
                    attributes.forEach((name, attribute) -> values.put(name, attribute.getValue()));
                    received.put(ds, values);
                });
                boolean sameShape = received.keySet().equals(caller.secrets.keySet()) && received.entrySet().stream()
                        .allMatch(e -> e.getValue().keySet().equals(caller.secrets.get(e.getKey()).keySet()));
                if (!sameShape || refusals.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    return Boolean.FALSE;
                }
                caller.secrets = received;
                caller.encrypted = true;
                saveState();
                return Boolean.TRUE;
            }
            default:
                throw new UnsupportedOperationException("No such method: " + method);
        }
    }

    private static void checkOwn(Unit caller, long auId) {
        if (caller.id != auId) {
            throw new SecurityException("Acquisition unit " + auId + " is not the caller's");
        }
    }

    private String uuidOf(Certificate certificate) throws IOException {
        try {
            String encoded = Base64.getEncoder().encodeToString(certificate.getEncoded());
            return units.entrySet().stream().filter(e -> e.getValue().certificate.equals(encoded))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
        } catch (CertificateException e) {
            throw new IOException(e);
        }
    }

    private synchronized void saveState() throws IOException {
        stateMapper.writeValue(stateDir.resolve("state.json").toFile(), units);
    }

    private static String newPassword() {
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    private static KeyStore load(Path file, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    private static void keytool(String... args) throws Exception {
        sun.security.tools.keytool.Main.main(args);
    }

    /** Trusts exactly the client certificates of the enrolled units. */
    private class EnrolledUnitsTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                if (chain == null || chain.length == 0 || uuidOf(chain[0]) == null) {
                    throw new CertificateException("Unknown acquisition unit certificate");
                }
            } catch (IOException e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Server certificates are not checked here");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return units.values().stream().map(unit -> {
                try {
                    return (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(unit.certificate)));
                } catch (CertificateException e) {
                    throw new IllegalStateException(e);
                }
            }).toArray(X509Certificate[]::new);
        }
    }
}
