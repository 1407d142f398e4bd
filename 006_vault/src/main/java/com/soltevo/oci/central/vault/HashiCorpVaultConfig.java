/*
 * Holds the vault client's settings: fixed property keys and path fragments, plus getters that
 * look up container-injected properties by key. When a property is unset, the getters fall back to
 * built-in defaults. Each getter runs the property lookup anew on every call.
 */
package com.soltevo.oci.central.vault;

import com.soltevo.oci.properties.ContainerCommonProperties;
import com.soltevo.oci.properties.ContainerInjectedProperties;

/**
 * Cental Vault config data used by the vault clients.
 */

public class HashiCorpVaultConfig {

    static final String SERVICE_ACCOUNT_TOKEN_PATH_KEY = "SERVICE_ACCOUNT_TOKEN_PATH";

    static final String VAULT_AUTH_ROLE_NAME_KEY = "VAULT_AUTH_ROLE_NAME";

    public static final String VAULT_HOST_NAME_KEY = "VAULT_HOST_NAME";

    public static final String VAULT_HOST_PORT_KEY = "VAULT_HOST_PORT";

    /**
     * Same header name that HashiCorpVaultClient writes as a literal in getAuthHeader.
     */
    public static final String VAULT_AUTH_HEADER = "X-Vault-Token";

    public static final String VAULT_AUTH_HEADER_KEY = "VAULT_AUTH_HEADER";

    public static final String VAULT_HTTP_SCHEME = "https";

    public static final String VAULT_HTTP_SCHEME_KEY = "VAULT_HTTP_SCHEME";

    /**
     * The client places these suffixes under secret/oci/, so the AU keystore is read at
     * "secret/oci/au-rootca.jks".
     */
    static final String AU_ROOTCA_KEYSTORE_MOUNT_PATH_SUFFIX = "au-rootca.jks";

    static final String ONTAP_ROOTCA_KEYSTORE_MOUNT_PATH_SUFFIX = "ontap-rootca.jks";

    static final String JWT_KEY_MOUNT_PATH_SUFFIX = "jwtKey";

    static final String OPENSHIFT_CREDENTIALS_MOUNT_PATH_SUFFIX = "openShiftCred";

    static final String SMTP_SERVER_CREDENTIALS_MOUNT_PATH_SUFFIX = "smtpServerCred";

    static final String SHARED_MAINTENANCE_DB_CRED_SECRET_PATH_SUFFIX = "sharedMaintenance";

    static final String ACTIVE_IQ_API_KEY_MOUNT_PATH_SUFFIX = "activeIqApiKey";

    static final String ACTIVE_IQ_CLIENT_SECRET_MOUNT_PATH_SUFFIX = "activeIqClientSecret";

    /**
     * Ends with a dash because the client appends the tenant id directly, as in
     * "dwh-reporting-db2-t1".
     */
    static final String DWH_REPORTING_DB2_PATH_PREFIX = "dwh-reporting-db2-";

    static final String DWH_OADMIN_PATH_PREFIX = "dwh-oadmin-";

    /**
     * Only static members are used, so instances are never created.
     */
    private HashiCorpVaultConfig() {
    }

    static String getValueOrDefault(final String propertyKey, final String defaultVal) {
        // Passes both the key and the default straight to ContainerInjectedProperties.getString.
        return ContainerInjectedProperties.getString(propertyKey, defaultVal);
    }

    // Environment config.

    public static String getServiceAccountTokenPath() {
        return getValueOrDefault(SERVICE_ACCOUNT_TOKEN_PATH_KEY, "/var/run/secrets/kubernetes.io/serviceaccount/token");
    }

    public static String getVaultAuthRoleName() {
        return getValueOrDefault(VAULT_AUTH_ROLE_NAME_KEY, "service_account_policy");
    }

    public static String getVaultHostName() {
        // The fallback host name is computed through ContainerCommonProperties before the lookup
        // runs, so it is evaluated even when VAULT_HOST_NAME is set.
        return getValueOrDefault(VAULT_HOST_NAME_KEY,
                                 ContainerCommonProperties.getK8sClusterServiceFQDN("oci-central-vault"));
    }

    public static int getVaultHostPort() {
        final String portString = getValueOrDefault(VAULT_HOST_PORT_KEY, "8200");
        // Gives 8200 when unset. A non-numeric VAULT_HOST_PORT makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(portString);
    }
}
