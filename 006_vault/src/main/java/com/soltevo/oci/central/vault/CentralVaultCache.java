/*
 * Keeps secrets in memory in one ConcurrentHashMap, reached through a singleton. Fixed-name
 * secrets use constant keys, tenant secrets use the tenant id, and global entries use keys the
 * caller supplies.
 */
package com.soltevo.oci.central.vault;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;

/**
 * Thread safe. Non-Serializable cache of secrets, keyed by secret name or by
 * tenantId for {@link TenantSecret}.
 */
class CentralVaultCache {
	private static final CentralVaultCache INSTANCE = new CentralVaultCache();
	private static final String AU_ROOTCA_KEYSTORE = "AU_ROOTCA_KEYSTORE";
	private static final String JWT_KEY = "JWT_KEY";
	private static final String ACTIVE_IQ_API_KEY = "ACTIVE_IQ_API_KEY";
	/**
	 * One map holds every kind of entry, so each getter casts whatever is stored under its key.
	 * ConcurrentHashMap rejects null keys and values, so a put given null throws
	 * NullPointerException unless the setter handles null first.
	 */
	private final Map<String, Object> secretKeyToValue = new ConcurrentHashMap<>(); 

	private CentralVaultCache() {
	}

	/**
	 * @return singleton instance of the cache.
	 */
	static CentralVaultCache getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Only for testing. 
	 * @return a new instance of the cache for testing.
	 */
	static CentralVaultCache newInstanceForTesting() {
		// Returns a cache with its own empty map, not shared with the singleton's map.
		return new CentralVaultCache();
	}

	String getAuRootCAKeystore() {
		return (String) secretKeyToValue.get(AU_ROOTCA_KEYSTORE);
	}

	void putAuRootCAKeystore(String auRootCAKeystore) {
		// A null keystore removes the entry instead of storing it, since the map cannot hold
		// nulls; getAuRootCAKeystore then returns null.
		if (auRootCAKeystore == null) {
			secretKeyToValue.remove(AU_ROOTCA_KEYSTORE);
		} else {
			secretKeyToValue.put(AU_ROOTCA_KEYSTORE, auRootCAKeystore);
		}
	}

	String getJWTKey() {
		return (String) secretKeyToValue.get(JWT_KEY);
	}

	/**
	 * Unlike the keystore setter, a null key goes straight to the map, which throws
	 * NullPointerException.
	 */
	void putJWTKey( String jwtKey) {
		secretKeyToValue.put(JWT_KEY, jwtKey);
	}

	TenantSecret getTenantSecret(String tenantId) {
		// Tenant entries share the map with the constant and global keys, stored under the raw
		// tenant id.
		return (TenantSecret) secretKeyToValue.get(tenantId);
	}

	void putTenantSecret(TenantSecret tenantSecret) {
		secretKeyToValue.put(tenantSecret.getTenantId(), tenantSecret);
	}

	JSONObject getGlobalSecretObject(String key) {
		return (JSONObject) secretKeyToValue.get(key);
	}

	void putGlobalSecretObject(String key, JSONObject value) {
		secretKeyToValue.put(key, value);
	}	

	String getGlobalSecret(String key) {
		return (String) secretKeyToValue.get(key);
	}

	void putGlobalSecret(String key, String value) {
		secretKeyToValue.put(key, value);
	}

	void removeTenantSecret(String tenantId) {
		secretKeyToValue.remove(tenantId);
	}

	String getActiveIqApiKey() {
		return (String) secretKeyToValue.get(ACTIVE_IQ_API_KEY);
	}

	void putActiveIqApiKey(String activeIqApiKey) {
		// Same null-means-remove rule as putAuRootCAKeystore.
		if (activeIqApiKey == null) {
			secretKeyToValue.remove(ACTIVE_IQ_API_KEY);
		} else {
			secretKeyToValue.put(ACTIVE_IQ_API_KEY, activeIqApiKey);
		}
	}
}
