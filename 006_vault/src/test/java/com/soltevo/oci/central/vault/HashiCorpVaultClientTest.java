/*
 * Exercises HashiCorpVaultClient against the stub vault set up by VaultStubSupport, whose
 * client(), ROOT_TOKEN and failingServer() the tests use. putRaw writes bodies straight through
 * VaultHttpClientHelper, so the tests can check how the client reads data it did not write itself.
 * The tests cover tenant secrets, JWT key sets, cache-expiry parsing, the root CA keystore,
 * OpenShift and SMTP credentials, global and per-tenant DWH secrets, and certificates. The last
 * two tests switch behaviour through the IS_VAULT_SECURE, VAULT_AUTH_TOKEN and
 * SERVICE_ACCOUNT_TOKEN_PATH system properties.
 */
package com.soltevo.oci.central.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashiCorpVaultClientTest extends VaultStubSupport {

    /** Writes a raw body at secret/oci/<key>, as another writer of the vault would. */
    private static void putRaw(String key, String field, String value) throws CentralVaultClientException {
        // The body holds the single given field, posted with the root token so it does not depend
        // on how the client formats its own writes.
        JSONObject body = new JSONObject();
        body.put(field, value);
        VaultHttpClientHelper.getInstance().post("secret/oci/" + key, body,
                new Header[] {new BasicHeader("X-Vault-Token", ROOT_TOKEN)});
    }

    @Test
    void tenantSecretLifecycle() throws Exception {
        // Creating a secret returns a value equal to what was sent.
        TenantSecret created = client().createSecret(TenantSecret.createInstance("lib-t1", "pw1", "user1"));
        assertEquals(TenantSecret.createInstance("lib-t1", "pw1", "user1"), created);

        // An update whose user is null keeps the stored user ("user1") and replaces only the
        // password, which includes non-ASCII characters that must round-trip unchanged.
        TenantSecret updated = client().updateSecret(TenantSecret.createInstance("lib-t1", "pw2-\u00e9\u5bc6", null));
        assertEquals(TenantSecret.createInstance("lib-t1", "pw2-\u00e9\u5bc6", "user1"), updated);

        client().deleteSecret("lib-t1");
        // A deleted secret reads back as null rather than throwing.
        assertNull(client().getSecret("lib-t1"));
        // a tenant without a secret has nothing to update
        assertThrows(CentralVaultClientException.class, () -> client().updateSecret(TenantSecret.createInstance("lib-t1", "pw3", "u")));
    }

    @Test
    void tenantSecretPasswordFromValueOrPasswordKey() throws Exception {
        // The password may sit inside a JSON string under "value" or directly under a "password"
        // field; both forms must be read.
        putRaw("lib-t2", "value", "{\"password\":\"from-value\"}");
        assertEquals("from-value", client().getSecret("lib-t2").getMysqlPassword());
        putRaw("lib-t3", "password", "plain");
        assertEquals("plain", client().getSecret("lib-t3").getMysqlPassword());
    }

    @Test
    void jwtKeysKeepPrivatePartAndBadValueGivesNull() throws Exception {
        // A fresh 2048-bit RSA key with id k1, so the stored set contains a private part.
        JWKSet keys = new JWKSet(new RSAKeyGenerator(2048).keyID("k1").generate());
        JWKSet stored = client().updateJWTKeys("jwt/dev", keys);
        // The returned set still holds the private key, not only its public half.
        assertTrue(stored.getKeyByKeyId("k1").isPrivate());
        assertEquals(keys.getKeyByKeyId("k1"), client().getJWTKeys("jwt/dev").getKeyByKeyId("k1"));

        // A value that is not a JWK set reads back as null, as does a path that was never written.
        putRaw("jwt/bad", "value", "not a jwk set");
        assertNull(client().getJWTKeys("jwt/bad"));
        assertNull(client().getJWTKeys("jwt/none"));
    }

    @Test
    void cacheExpirationDurationUnits() throws Exception {
        // The unit letter is case-insensitive: "2H" gives 120 minutes.
        putRaw("jwt/h", "cacheExpirationDuration", "2H");
        assertEquals(Optional.of(120), client().getCacheExpirationDurationMinutes("jwt/h"));
        putRaw("jwt/m", "cacheExpirationDuration", "-5m");
        // A negative duration is raised to 0 minutes.
        assertEquals(Optional.of(0), client().getCacheExpirationDurationMinutes("jwt/m"));
        putRaw("jwt/s", "cacheExpirationDuration", "61s");
        // Seconds round up to whole minutes: 61s is just over one minute and gives 2.
        assertEquals(Optional.of(2), client().getCacheExpirationDurationMinutes("jwt/s"));
        // No stored value gives an empty Optional rather than a default.
        assertEquals(Optional.empty(), client().getCacheExpirationDurationMinutes("jwt/unset"));
        putRaw("jwt/d", "cacheExpirationDuration", "1d");
        // An unsupported unit such as "d" throws IllegalArgumentException instead of being
        // ignored.
        assertThrows(IllegalArgumentException.class, () -> client().getCacheExpirationDurationMinutes("jwt/d"));
    }

    @Test
    void auRootCaKeyStore() throws Exception {
        // Before anything is added, the keystore reads as null.
        assertNull(client().getAuRootCaKeyStore());
        client().addAuRootCaKeyStore("base64-jks");
        assertEquals("base64-jks", client().getAuRootCaKeyStore());
    }

    @Test
    void openShiftAndSmtpCredentials() throws Exception {
        // The OpenShift and SMTP credentials are read from the global secrets "openShiftCred" and
        // "smtpServerCred".
        client().setGlobalSecret("openShiftCred", "os-user:os-pw");
        assertEquals("os-user:os-pw", client().getOpenShiftCredentials());
        client().setGlobalSecret("smtpServerCred", "mail:pw");
        assertEquals("mail:pw", client().getSMTPCredentails());
        // Each update returns the value it stored, and a later read sees it.
        assertEquals("os-user:os-pw-1", client().updateOpenShiftCredentials("os-user:os-pw-1"));
        assertEquals("mailer:pw-1", client().updateSMTPCredentials("mailer:pw-1"));
        assertEquals("mailer:pw-1", client().getSMTPCredentails());
    }

    @Test
    void globalSecrets() throws Exception {
        client().setGlobalSecret("g1", "v1");
        assertEquals("v1", client().getGlobalSecret("g1"));
        client().deleteGlobalSecret("g1");
        assertNull(client().getGlobalSecret("g1"));

        client().setGlobalSecret("g2", "[1,2]");
        // A global secret holding a JSON array is refused when it is read as an object.
        assertThrows(CentralVaultClientException.class, () -> client().getGlobalSecretObject("g2"));
    }

    @Test
    void dwhSecretsArePerTenant() throws Exception {
        client().setDwhReportingDb2Secret("lib-t4", "db2");
        client().setDwhOadminSecret("lib-t4", "oadmin");
        // The DB2 reporting secret is stored as the global secret "dwh-reporting-db2-" followed by
        // the tenant id.
        assertEquals("db2", client().getGlobalSecret("dwh-reporting-db2-lib-t4"));
        assertEquals("oadmin", client().getDwhOadminSecret("lib-t4"));
        client().deleteDwhReportingDb2Secret("lib-t4");
        client().deleteDwhOadminSecret("lib-t4");
        assertNull(client().getDwhReportingDb2Secret("lib-t4"));
        assertNull(client().getDwhOadminSecret("lib-t4"));
    }

    @Test
    void certificateIsReadAtServicePlusSuffix() throws Exception {
        client().setGlobalSecret("collector.crt", "PEM");
        // A certificate is read from the global secret named service plus suffix, so an unset
        // suffix gives null.
        assertEquals("PEM", client().getCertificate("collector", ".crt"));
        assertNull(client().getCertificate("collector", ".key"));
    }

    @Test
    void secureModeLogsInAndFailsWithoutTokenFile(@TempDir Path dir) throws Exception {
        // In secure mode a wrong VAULT_AUTH_TOKEN is expected not to matter, because the call
        // succeeds using the service-account token file written here.
        System.setProperty("IS_VAULT_SECURE", "true");
        System.setProperty("VAULT_AUTH_TOKEN", "wrong-token");
        System.setProperty("SERVICE_ACCOUNT_TOKEN_PATH", Files.writeString(dir.resolve("token"), "sa").toString());
        client().setGlobalSecret("secure1", "s");
        assertEquals("s", client().getGlobalSecret("secure1"));

        // Pointing the token path at a file that does not exist makes the next call fail with a
        // message naming the unreadable file.
        System.setProperty("SERVICE_ACCOUNT_TOKEN_PATH", dir.resolve("missing").toString());
        CentralVaultClientException e = assertThrows(CentralVaultClientException.class,
                () -> client().getGlobalSecret("secure1"));
        assertTrue(e.getMessage().contains("Cannot read service account token file"), e.getMessage());
    }

    @Test
    void wrongTokenAndServerErrorThrow() throws Exception {
        System.setProperty("VAULT_AUTH_TOKEN", "wrong-token");
        // A token the stub rejects surfaces as CentralVaultClientException.
        assertThrows(CentralVaultClientException.class, () -> client().getSecret("lib-t1"));
        // The valid token is restored first, so the next failure can only come from the failing
        // server.
        System.setProperty("VAULT_AUTH_TOKEN", ROOT_TOKEN);
        HttpServer server = failingServer();
        try {
            assertThrows(CentralVaultClientException.class, () -> client().getSecret("lib-t1"));
        } finally {
            // Stopped in finally so the failing stub cannot outlive the test.
            server.stop(0);
        }
    }
}
