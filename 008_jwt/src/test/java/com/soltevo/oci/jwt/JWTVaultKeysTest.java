/*
 * Starts an in-process vault server, points the JWT code at it through system properties, and
 * writes key sets to secret/oci/jwtKeySet over HTTP. One test drives the CLI in child JVMs,
 * passing the same settings as -D flags. The other builds a JWTProcessor on a cached vault
 * provider and watches which key signs as the stored refresh interval changes. Both tests share
 * one server and one key path, so each stores its key set first.
 */
package com.soltevo.oci.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyOperation;
import com.nimbusds.jose.jwk.gen.OctetSequenceKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.soltevo.oci.stubs.vault.VaultStubServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Key sets read from secret/oci/jwtKeySet of the Vault stand-in. */
class JWTVaultKeysTest {
    private static final String ROOT_TOKEN = "root-token";
    private static VaultStubServer vault;

    @BeforeAll
    static void startVault() {
        // Port 0 lets the server take any free port, and vaultProperties reads the port back.
        vault = VaultStubServer.start(0, ROOT_TOKEN);
        vaultProperties().forEach((k, v) -> System.setProperty(k, v));
    }

    @AfterAll
    static void stopVault() {
        // Cleared before stopping, so code that runs later in this JVM does not find the server
        // settings.
        vaultProperties().keySet().forEach(System::clearProperty);
        vault.stop();
    }

    private static Map<String, String> vaultProperties() {
        return Map.of("VAULT_HTTP_SCHEME", "http", "VAULT_HOST_NAME", "127.0.0.1",
                "VAULT_HOST_PORT", Integer.toString(vault.getPort()), "IS_VAULT_SECURE", "false",
                "VAULT_AUTH_TOKEN", ROOT_TOKEN);
    }

    private static void storeKeySet(JWK key, String cacheExpirationDuration) throws Exception {
        // toString(false) keeps the private key material that signing needs;
        // cacheExpirationDuration is stored next to the key set.
        String body = new ObjectMapper().writeValueAsString(Map.of("value", new JWKSet(key).toString(false),
                "cacheExpirationDuration", cacheExpirationDuration));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + vault.getPort() + "/v1/secret/oci/jwtKeySet"))
                .header("X-Vault-Token", ROOT_TOKEN).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // Any status other than 204 means the key set was not stored, and the test stops here.
        assertEquals(204, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    private static JWK hmacKey(String kid) throws Exception {
        // A 384-bit secret matches the hash size of HS384, and both operations let one key sign
        // and verify.
        return new OctetSequenceKeyGenerator(384).keyID(kid).algorithm(JWSAlgorithm.HS384)
                .keyOperations(Set.of(KeyOperation.SIGN, KeyOperation.VERIFY)).generate();
    }

    private static String kid(String token) {
        return JWT.decode(token).getKeyId();
    }

    @Test
    void cliCreatesAndReadsWithVaultKeys() throws Exception {
        storeKeySet(hmacKey("cli-kid"), "10m");
        // The child JVM has its own properties, so the vault settings travel as -D flags and the
        // environment map stays empty.
        List<String> props = vaultProperties().entrySet().stream().map(e -> "-D" + e.getKey() + "=" + e.getValue()).toList();

        JWTCliTest.Run created = JWTCliTest.cli(Map.of(), props, "create", "t9", "u9", "1", "admin");
        assertEquals("cli-kid", kid(created.token()));
        JWTCliTest.Run read = JWTCliTest.cli(Map.of(), props, "read", created.token());
        assertTrue(read.out().contains("Token info: JWTAuthData{tenant='t9', login='u9'"), read.out());
    }

    @Test
    void keySetIsRereadAtTheIntervalStoredInTheVault() throws Exception {
        JWK rsa = new RSAKeyGenerator(2048).keyID("a").keyOperations(Set.of(KeyOperation.SIGN, KeyOperation.VERIFY)).generate();
        storeKeySet(rsa, "0m");
        JWTProcessor.Builder.clearBuilderCache();
        // An env that answers null for every name gives no JWT_SECRET, so keys come only from the
        // vault-backed provider.
        JWTProcessor processor = new JWTProcessor.Builder().setEnv(name -> null)
                .setProvider(new CachedJWKSetProvider(new ReadThroughPolicyImpl(new VaultCacheRefreshFrequency(Type.WEB)),
                        true, new ConcreteJWKSetProvider(Type.WEB)))
                .build();
        String tokenA = processor.toJWT(new JWTAuthData("t1", "u1", null, "admin"));
        assertEquals("a", kid(tokenA));
        assertEquals("u1", processor.fromJWT(tokenA).getLogin());

        // interval 0: the next read sees key set b, and takes over its 10 minute interval
        storeKeySet(hmacKey("b"), "10m");
        // Called directly on the processor, the error is not wrapped, unlike through
        // JWTUtils.fromJWT.
        assertThrows(NoAlgorithmFoundException.class, () -> processor.fromJWT(tokenA));
        assertEquals("b", kid(processor.toJWT(new JWTAuthData("t1", "u1", null, "admin"))));

        // within those 10 minutes key set c is not read
        storeKeySet(hmacKey("c"), "10m");
        // Still b, because the 10 minute interval taken from the vault has not run out yet.
        assertEquals("b", kid(processor.toJWT(new JWTAuthData("t1", "u1", null, "admin"))));
    }
}
