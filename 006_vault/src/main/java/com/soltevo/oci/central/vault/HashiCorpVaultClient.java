/*
 * Reads, writes and deletes secrets on a vault server over HTTP. Every secret operation maps its
 * key to "secret/oci/<key>" and sends the request through the shared HttpClientHelper with an
 * X-Vault-Token header. getAuthHeader builds that header before each request. It either logs in
 * with the pod's Kubernetes service account token or uses a statically configured token, depending
 * on IS_VAULT_SECURE. Most values are stored as a string under a "value" field of the secret's
 * data, and the getters unwrap that field, returning null when it is missing. Create and update
 * methods write first and then read back, so their result is what the server now holds.
 */
package com.soltevo.oci.central.vault;

import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Implementation of Vault Client for HashiCorp Vault.
 */
public class HashiCorpVaultClient implements CentralVaultClient, CentralVaultClientProvider {
    private static final Logger log = LogManager.getLogger(HashiCorpVaultClient.class);
    /**
     * Created eagerly when the class loads, which is when VaultHttpClientHelper.getInstance() is
     * called. getInstance and getVaultClient both hand out this one object.
     */
    private static final HashiCorpVaultClient INSTANCE = new HashiCorpVaultClient();

    /**
     * Carries every HTTP call. The client keeps no other per-instance state, so no token is held
     * between requests.
     */
    private final HttpClientHelper httpClientHelper;

    private HashiCorpVaultClient() {
        httpClientHelper = VaultHttpClientHelper.getInstance();
    }

    /**
     * Lets a caller supply its own helper. Only newInstanceForTesting reaches this constructor.
     */
    private HashiCorpVaultClient(HttpClientHelper httpClientHelper) {
        this.httpClientHelper = httpClientHelper;
    }

    static HashiCorpVaultClient getInstance() {
        return INSTANCE;
    }

    public static HashiCorpVaultClient newInstanceForTesting(HttpClientHelper httpClientHelper) {
        return new HashiCorpVaultClient(httpClientHelper);
    }

    /**
     * Returns the whole token file as one string, decoded with the platform default charset and
     * not trimmed. Files.isReadable is false for a missing file as well as an unreadable one, so
     * both fail before any read. An IOException during the read is also wrapped, so callers only
     * ever see CentralVaultClientException.
     */
    private String getServiceAccountToken() throws CentralVaultClientException {
        Path tokenFilePath = FileSystems.getDefault().getPath(HashiCorpVaultConfig.getServiceAccountTokenPath());
        if (!Files.isReadable(tokenFilePath)) {
            final String msg = String.format("Cannot read service account token file: %s", tokenFilePath);
            log.error(msg);
            throw new CentralVaultClientException(msg);
        }

        try {
            return new String(Files.readAllBytes(tokenFilePath));
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new CentralVaultClientException("Unable to retrieve service account auth token.", e);
        }
    }

    /**
     * Posts the service account token as "jwt" together with the configured role, then builds a
     * VaultAuth from the reply's "auth" object. The client token and lease come from "auth"
     * itself; the service account name, namespace and role come from its nested "metadata".
     * lease_duration is expected to arrive as a Long number of seconds, so 3600 becomes
     * Duration.ofSeconds(3600).
     */
    private VaultAuth getVaultAuth() throws CentralVaultClientException {
        log.debug("Retrieving auth token from vault.");

        JSONObject requestPayload = new JSONObject();
        requestPayload.put("jwt", getServiceAccountToken());
        requestPayload.put("role", HashiCorpVaultConfig.getVaultAuthRoleName());

        final JSONObject response = httpClientHelper.post("auth/kubernetes/login", requestPayload);
        final JSONObject auth = (JSONObject) response.get("auth");
        final JSONObject metadata = (JSONObject) auth.get("metadata");

        log.debug("Putting auth token into cache.");
        return new VaultAuth((String) auth.get("client_token"),
                             (String) metadata.get("service_account_name"),
                             (String) metadata.get("service_account_namespace"),
                             (String) metadata.get("role"),
                             Duration.ofSeconds((Long) auth.get("lease_duration")));
    }

    @Override
    public CentralVaultClient getVaultClient() {
        return getInstance();
    }

    @Override
    public TenantSecret getSecret(final String tenantId) throws CentralVaultClientException {
        log.debug(String.format("Getting secret from vault. Tenant id: %s", tenantId));

        final JSONObject response = httpClientHelper.get(getSecretMountPath(tenantId), getAuthHeader());
        // Returns null when the reply has no "data" key. Otherwise the whole data object, not a
        // single "value" field, becomes the TenantSecret; tenant "t1" is read from
        // "secret/oci/t1".
        if (response.containsKey("data")) {
            return TenantSecret.createInstance(tenantId, (JSONObject) response.get("data"));
        } else {
            return null;
        }
    }

    @Override
    public TenantSecret createSecret(final TenantSecret tenantSecret) throws CentralVaultClientException {
        log.debug(String.format("Creating secret for tenant: %s", tenantSecret.getTenantId()));

        httpClientHelper.post(getSecretMountPath(tenantSecret.getTenantId()),
                              tenantSecret.toJSONObject(),
                              getAuthHeader());

        // Re-reads after the post, so the caller gets the stored state, or null if the read finds
        // no data, rather than the object passed in.
        return getSecret(tenantSecret.getTenantId());
    }

    @Override
    public TenantSecret updateSecret(final TenantSecret tenantSecret) throws CentralVaultClientException {
        log.debug(String.format("Updating secret for tenant: %s", tenantSecret.getTenantId()));

        // Reading first both requires that a secret already exists and supplies the base into
        // which replaceValuesFrom merges the caller's values.
        final TenantSecret currentSecret = getSecret(tenantSecret.getTenantId());
        if (currentSecret == null) {
            throw new CentralVaultClientException(String.format("No secret to update for tenant: %s", tenantSecret.getTenantId()));
        }
        // The merged secret is built from currentSecret, which is already in memory, so deleting
        // the stored copy first does not lose the kept values. The returned value comes from
        // createSecret's read-back.
        deleteSecret(currentSecret.getTenantId());
        return createSecret(currentSecret.replaceValuesFrom(tenantSecret));
    }

    @Override
    public void deleteSecret(String tenantId) throws CentralVaultClientException {
        log.debug(String.format("Deleting secret from vault. Tenant id: %s", tenantId));

        httpClientHelper.delete(getSecretMountPath(tenantId), getAuthHeader());
    }

    @Override
    public String getAuRootCaKeyStore() throws CentralVaultClientException {
        log.debug("Getting AU root CA keystore from vault.");
        return getRootCaKeyStore(HashiCorpVaultConfig.AU_ROOTCA_KEYSTORE_MOUNT_PATH_SUFFIX);
    }

    @Override
    public void addAuRootCaKeyStore(String keyStore) throws CentralVaultClientException {
        addRootCaKeyStore(keyStore, HashiCorpVaultConfig.AU_ROOTCA_KEYSTORE_MOUNT_PATH_SUFFIX);
    }

    /**
     * The argument is a key placed under secret/oci/, not a full path: "au-rootca.jks" reads
     * "secret/oci/au-rootca.jks". Returns null when the data or its "value" field is absent.
     */
    private String getRootCaKeyStore(String keyStorePath) throws CentralVaultClientException {
        final JSONObject response = httpClientHelper.get(getSecretMountPath(keyStorePath), getAuthHeader());
        final JSONObject data = (JSONObject) response.get("data");
        if (data != null && data.containsKey("value")) {
            return (String) data.get("value");
        } else {
            return null;
        }
    }

    private void addRootCaKeyStore(String keyStore, String keyStorePath) throws CentralVaultClientException {
        // Uses the {"value": keyStore} shape that getRootCaKeyStore unwraps.
        final JSONObject data = new JSONObject();
        data.put("value", keyStore);

        httpClientHelper.post(getSecretMountPath(keyStorePath), data, getAuthHeader());
    }

    @Override
    public JWKSet getJWTKeys(String keyPath ) throws CentralVaultClientException {
        log.debug("Getting JWT keys from vault.");

        final JSONObject response = httpClientHelper.get(getSecretMountPath(keyPath), getAuthHeader());
        final JSONObject data = (JSONObject) response.get("data");
        // Stays null in three cases: no data, no "value" field, or a value that JWKSet.parse
        // rejects. A parse failure is only logged, never thrown.
        JWKSet jwkSet = null;
        if (data != null && data.containsKey("value")) {
            String value = (String) data.get("value");
            try {
                jwkSet = JWKSet.parse(value);
            } catch (ParseException e) {
                log.error("Unable to parse the jwk set", e);
            }
        }
        return jwkSet;
    }

    @Override
    public Optional<Integer> getCacheExpirationDurationMinutes(String keyPath) throws CentralVaultClientException {
        final JSONObject response = httpClientHelper.get(getSecretMountPath(keyPath), getAuthHeader());
        final JSONObject data = (JSONObject) response.get("data");
        int minutes;
        // The stored string is a number followed by one unit letter (h, m or s, in either case),
        // converted to whole minutes. "2h" gives 120, "15m" gives 15, and "90s" gives 2 because
        // 1.5 minutes is rounded up. Negative numbers are clamped to 0, so "-5m" gives 0.
        if (data != null && data.containsKey("cacheExpirationDuration")) {
            String frequency = (String) data.get("cacheExpirationDuration");
            if (frequency.endsWith("h") || frequency.endsWith("H")) {
                minutes = Math.max(Integer.parseInt(frequency.substring(0, frequency.length() - 1)), 0);
                return Optional.of(minutes * 60);
            } else if (frequency.endsWith("m") || frequency.endsWith("M")) {
                minutes = Math.max(Integer.parseInt(frequency.substring(0, frequency.length() - 1)), 0);
                return Optional.of(minutes);
            } else if (frequency.endsWith("s") || frequency.endsWith("S")) {
                int seconds = Math.max(Integer.parseInt(frequency.substring(0, frequency.length() - 1)), 0);
                double minuteInDecimals = seconds / 60.0;
                int minute = (int) Math.ceil(minuteInDecimals);
                return Optional.of(minute);
            } else {
                // Any other last character, including an empty string, ends here. A non-numeric
                // number part such as "xh" instead fails earlier in Integer.parseInt with
                // NumberFormatException.
                throw new IllegalArgumentException("Invalid cache expiration time format stored in vault");
            }
        } else {
            // Missing data or a missing cacheExpirationDuration field gives empty, not a default
            // value.
            return Optional.empty();
        }
    }

    @Override
    public JWKSet updateJWTKeys(String keyPath, JWKSet jwtSet) throws CentralVaultClientException {
        log.debug("Updating JWT key Set to vault.");
        // toString(false) includes private key parameters as well as public ones, so the full key
        // set is stored under "value" and parsed back by getJWTKeys.
        String s = jwtSet.toString(false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("value", s);
        httpClientHelper.post(getSecretMountPath(keyPath), jsonObject, getAuthHeader());
        // Returns the set as re-read and re-parsed, so a stored value that fails to parse comes
        // back as null.
        return getJWTKeys(keyPath);
    }

    /**
     * Builds the same {"value": ...} wrapper that the other setters build with put. The credential
     * update methods use it.
     */
    private JSONObject toJSON(String keyValue) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("value", keyValue);
        return new JSONObject(hashMap);
    }

    @Override
    public String updateOpenShiftCredentials(String openshiftCredentials) throws CentralVaultClientException {
        log.debug("Updating Openshift Credentials from vault.");
        httpClientHelper.post(getSecretMountPath(HashiCorpVaultConfig
                .OPENSHIFT_CREDENTIALS_MOUNT_PATH_SUFFIX), toJSON(openshiftCredentials), getAuthHeader());
        // Returns the re-read value rather than the argument, which costs a second login and
        // request.
        return getOpenShiftCredentials();
    }

    @Override
    public String updateSMTPCredentials(String smtpCredentials) throws CentralVaultClientException {
        log.debug("Updating SMTP Credentials from vault.");
        httpClientHelper.post(getSecretMountPath(HashiCorpVaultConfig
                .SMTP_SERVER_CREDENTIALS_MOUNT_PATH_SUFFIX), toJSON(smtpCredentials), getAuthHeader());
        return getSMTPCredentails();
    }

    @Override
    public String getOpenShiftCredentials() throws CentralVaultClientException {
        log.debug("Getting OpenShift credentials from vault.");

        final JSONObject response = httpClientHelper.get(getSecretMountPath(HashiCorpVaultConfig
                .OPENSHIFT_CREDENTIALS_MOUNT_PATH_SUFFIX), getAuthHeader());

        final JSONObject data = (JSONObject) response.get("data");

        log.debug("Retrieved OpenShift credentials.");

        // Does not check for a "value" key, but a missing key still yields null because
        // JSONObject.get returns null for absent keys.
        return data != null ? (String) data.get("value") : null;
    }

    @Override
    public String getSMTPCredentails() throws CentralVaultClientException {
        log.debug("Getting SMTP credentials from vault.");

        final JSONObject response = httpClientHelper.get(getSecretMountPath(HashiCorpVaultConfig
                .SMTP_SERVER_CREDENTIALS_MOUNT_PATH_SUFFIX), getAuthHeader());

        final JSONObject data = (JSONObject) response.get("data");

        log.debug("Retrieved SMTP credentials.");
        if (data != null && data.containsKey("value")) {
            return (String) data.get("value");
        } else {
            return null;
        }
    }

    /**
     * Boolean.parseBoolean accepts only "true", ignoring case. Values such as "yes" or "1"
     * therefore select the static-token branch.
     */
    private Header[] getAuthHeader() throws CentralVaultClientException {
        // by default vault secured is set to true so give priority to that property
        String isVaultSecure = HashiCorpVaultConfig.getValueOrDefault("IS_VAULT_SECURE", "true");
        // If vault is not secured, a configured vault token is used to authenticate against vault.
        // Otherwise k8s_jwt (Kubernetes Service Account Token) is used to authenticate against vault
        if (Boolean.parseBoolean(isVaultSecure)) {
            // Performs a full login on every call, so each vault request costs one extra HTTP
            // round trip and one token file read. The VaultAuth is discarded after its token is
            // taken.
            final VaultAuth vaultAuth = getVaultAuth();
            return new Header[] {new BasicHeader("X-Vault-Token", vaultAuth.getClientToken())};
        } else {
            // When VAULT_AUTH_TOKEN is not set, the header carries the literal text
            // VAULT_AUTH_TOKEN.
            return new Header[] { new BasicHeader("X-Vault-Token",
                                                  HashiCorpVaultConfig
                                                          .getValueOrDefault("VAULT_AUTH_TOKEN", "VAULT_AUTH_TOKEN"))};
        }
    }

    private String getSecretMountPath(final String key) {
        // The key is appended with no separator or escaping: "dwh-oadmin-" plus tenant "t1" gives
        // "secret/oci/dwh-oadmin-t1".
        return "secret/oci/" + key;
    }

    @Override
    public JSONObject getGlobalSecretObject(String key) throws CentralVaultClientException {
        log.debug("Getting secret from vault with provided key");

        final JSONObject response = httpClientHelper.get(getSecretMountPath(key), getAuthHeader());
        JSONObject value = null;
        try {
            final JSONParser jsonParser = new JSONParser();

            // The reply is serialised and parsed again into a fresh object. Then the stored
            // "value" string is itself parsed as JSON, mirroring setGlobalSecretObject, which
            // stores an object as its JSON text.
            final JSONObject body = (JSONObject) jsonParser.parse(response.toJSONString());
            final JSONObject data = (JSONObject) body.get("data");

            if (data != null && data.containsKey("value")) {
                value = (JSONObject) jsonParser.parse((String) data.get("value"));
            }
        } catch (Exception e) {
            throw new CentralVaultClientException("Error parsing the value to JSONObject" + e.getMessage());
        }

        log.debug("Retrieved secret from vault.");

        return value;
    }

    @Override
    public void setGlobalSecretObject(String key, JSONObject secret) throws CentralVaultClientException {
        log.debug(String.format("Updating secret in vault for key: %s", key));

        final JSONObject data = new JSONObject();
        // Stored as JSON text rather than a nested object, which is the form getGlobalSecretObject
        // parses back.
        data.put("value", secret.toJSONString());

        httpClientHelper.post(getSecretMountPath(key), data, getAuthHeader());
    }

    @Override
    public String getGlobalSecret(String key) throws CentralVaultClientException {
        log.debug("Getting secret from vault with provided key");

        // Shared by the API key, client secret and per-tenant getters below. Returns null when the
        // data or its "value" is missing.
        final JSONObject response = httpClientHelper.get(getSecretMountPath(key), getAuthHeader());
        final JSONObject data = (JSONObject) response.get("data");

        log.debug("Retrieved secret from vault.");

        if (data != null && data.containsKey("value")) {
            return (String) data.get("value");
        } else {
            return null;
        }
    }

    @Override
    public void setGlobalSecret(String key, String secret) throws CentralVaultClientException {
        log.debug(String.format("Updating secret in vault for key: %s", key));

        final JSONObject data = new JSONObject();
        data.put("value", secret);

        // Nothing is read back, unlike the update methods, so callers receive no stored value to
        // confirm the write.
        httpClientHelper.post(getSecretMountPath(key), data, getAuthHeader());
    }

    @Override
    public void deleteGlobalSecret(String key) throws CentralVaultClientException {
        log.debug(String.format("Deleting secret in vault for key: %s", key));

        httpClientHelper.delete(getSecretMountPath(key), getAuthHeader());
    }

    @Override
    public String getActiveIqApiKey() throws CentralVaultClientException {
        log.debug("Getting Active IQ API Key from vault.");
        return getGlobalSecret(HashiCorpVaultConfig.ACTIVE_IQ_API_KEY_MOUNT_PATH_SUFFIX);
    }

    @Override
    public void setActiveIqApiKey(String activeIqApiKey) throws CentralVaultClientException {
        setGlobalSecret(HashiCorpVaultConfig.ACTIVE_IQ_API_KEY_MOUNT_PATH_SUFFIX, activeIqApiKey);
    }

    @Override
    public String getActiveIqClientSecret() throws CentralVaultClientException {
        log.debug("Getting Active IQ Client Secret from vault.");
        return getGlobalSecret(HashiCorpVaultConfig.ACTIVE_IQ_CLIENT_SECRET_MOUNT_PATH_SUFFIX);
    }

    @Override
    public void setActiveIqClientSecret(String activeIqClientSecret) throws CentralVaultClientException {
        setGlobalSecret(HashiCorpVaultConfig.ACTIVE_IQ_CLIENT_SECRET_MOUNT_PATH_SUFFIX, activeIqClientSecret);
    }

    @Override
    public String getDwhReportingDb2Secret(String tenantId) throws CentralVaultClientException {
        return getGlobalSecret(getDwhReportingDb2SecretKey(tenantId));
    }

    @Override
    public void setDwhReportingDb2Secret(String tenantId, String secret) throws CentralVaultClientException {
        setGlobalSecret(getDwhReportingDb2SecretKey(tenantId), secret);
    }

    @Override
    public void deleteDwhReportingDb2Secret(String tenantId) throws CentralVaultClientException {
        deleteGlobalSecret(getDwhReportingDb2SecretKey(tenantId));
    }

    private String getDwhReportingDb2SecretKey(String tenantId) {
        // The per-tenant key is the prefix followed directly by the tenant id: tenant "t1" gives
        // "dwh-reporting-db2-t1".
        return HashiCorpVaultConfig.DWH_REPORTING_DB2_PATH_PREFIX + tenantId;
    }

    @Override
    public String getDwhOadminSecret(String tenantId) throws CentralVaultClientException {
        return getGlobalSecret(getDwhOadminSecretKey(tenantId));
    }

    @Override
    public void setDwhOadminSecret(String tenantId, String secret) throws CentralVaultClientException {
        setGlobalSecret(getDwhOadminSecretKey(tenantId), secret);
    }

    @Override
    public void deleteDwhOadminSecret(String tenantId) throws CentralVaultClientException {
        deleteGlobalSecret(getDwhOadminSecretKey(tenantId));
    }

    private String getDwhOadminSecretKey(String tenantId) {
        return HashiCorpVaultConfig.DWH_OADMIN_PATH_PREFIX + tenantId;
    }

    @Override
    public String getCertificate(String service, String suffix) throws CentralVaultClientException {
        log.debug("Getting certificate for {} with suffix {} from vault.", service, suffix);
        // The vault path is the service name followed by the suffix
        String pathSuffix = service + suffix;
        // Builds the path with no separator inserted: service "api" with suffix ".pem" reads
        // "secret/oci/api.pem". Returns null when the data or its "value" is missing.
        final JSONObject response = httpClientHelper.get(getSecretMountPath(pathSuffix), getAuthHeader());
        final JSONObject data = (JSONObject) response.get("data");
        if (data != null && data.containsKey("value")) {
            return (String) data.get("value");
        } else {
            return null;
        }
    }
}
