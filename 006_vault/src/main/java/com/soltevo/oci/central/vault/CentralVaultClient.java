package com.soltevo.oci.central.vault;

import com.nimbusds.jose.jwk.JWKSet;

import java.util.Optional;

import org.json.simple.JSONObject;

/**
 * API to access credential managed by CentralVaultService
 */
public interface CentralVaultClient {

	/**
	 * @param tenantId
	 * @return null if secret not found for the tenantId
	 * @throws CentralVaultClientException
	 */
	TenantSecret getSecret(String tenantId) throws CentralVaultClientException;

	/**
	 * @param tenantSecret
	 * @return tenantSecret which is created.
	 * @throws CentralVaultClientException
	 */
	TenantSecret createSecret(TenantSecret tenantSecret) throws CentralVaultClientException;

	/**
	 * @param tenantSecret
	 * @return tenantSecret which is updated.
	 * @throws CentralVaultClientException
	 */
	TenantSecret updateSecret(TenantSecret tenantSecret) throws CentralVaultClientException;

	/**
	 * Delete tenant's secret
	 * 
	 * @param tenantId
	 * @throws CentralVaultClientException
	 */
	void deleteSecret(String tenantId) throws CentralVaultClientException;

	/**
	 * @return Cluster's AU_ROOTCA_KEYSTORE
	 * @throws CentralVaultClientException
	 */
	String getAuRootCaKeyStore() throws CentralVaultClientException;

	/**
	 * Set ( Add when not exist or update) cluster's AU_ROOTCA_KEYSTORE
	 * 
	 * @throws CentralVaultClientException
	 */

	void addAuRootCaKeyStore(String auRootCaKeyStore) throws CentralVaultClientException;

	/**
	 * Get Set of JWT keys of Environment
	 * 
	 * @param environment
	 * @return JWK set of the environment's keys
	 * @throws CentralVaultClientException
	 */
	JWKSet getJWTKeys(String environment) throws CentralVaultClientException;

	/**
	 * Get cached expiration duration for JWT keys (in minutes) for Environment
	 * 
	 * @param environment
	 * @return cache expiration duration in minutes, if present
	 * @throws CentralVaultClientException
	 */
	Optional<Integer> getCacheExpirationDurationMinutes(String environment) throws CentralVaultClientException;

	/**
	 * Update JWT keys of Environment
	 * 
	 * @param environment
	 * @throws CentralVaultClientException
	 */
	JWKSet updateJWTKeys(String environment, JWKSet jwkSet) throws CentralVaultClientException;

	/**
	 * Get OpenShift credential
	 * 
	 * @return OpenShift credential
	 * @throws CentralVaultClientException
	 */
	String getOpenShiftCredentials() throws CentralVaultClientException;

	/**
	 * Update OpenShift credential
	 * 
	 * @param openShiftCreds
	 * @throws CentralVaultClientException
	 */
	String updateOpenShiftCredentials(String openShiftCreds) throws CentralVaultClientException;

	/**
	 * Get SMTP credential
	 * 
	 * @return SMTP credential
	 * @throws CentralVaultClientException
	 */
	String getSMTPCredentails() throws CentralVaultClientException;

	/**
	 * Update SMTP credential
	 * 
	 * @param smtpCreds
	 * @throws CentralVaultClientException
	 */
	String updateSMTPCredentials(String smtpCreds) throws CentralVaultClientException;

	/**
	 * Reads a JSON-valued secret stored under a global key. The CLI stores Redis entries as
	 * REDIS_<user_name> with password and uri fields, and it treats a null result as no entry.
	 * This also guards each field with containsKey before reading it.
	 */
	JSONObject getGlobalSecretObject(String key) throws CentralVaultClientException;

	/**
	 * Stores a JSON object under a global key. The CLI builds the key with REDIS_KEYS_PREFIX and
	 * puts exactly the password and uri fields, passing along whatever values the command line
	 * supplied.
	 */
	void setGlobalSecretObject(String key, JSONObject value) throws CentralVaultClientException;

	/**
	 * Reads a plain string secret under a global key. This is the string counterpart of
	 * getGlobalSecretObject and shares the same key space as the cache.
	 */
	String getGlobalSecret(String key) throws CentralVaultClientException;

	/**
	 * Stores a plain string secret under a global key. Keys here and for JSON objects are not kept
	 * apart by any prefix.
	 */
	void setGlobalSecret(String key, String value) throws CentralVaultClientException;

	/**
	 * Delete global secret
	 * 
	 * @throws CentralVaultClientException
	 */

	void deleteGlobalSecret(String key) throws CentralVaultClientException;

	/**
	 * Retrieve Active IQ Api key
	 * 
	 * @return return Active Iqapi key
	 * @throws CentralVaultClientException
	 */
	String getActiveIqApiKey() throws CentralVaultClientException;

	/**
	 * update Active IQ Api key
	 * 
	 * @throws CentralVaultClientException
	 */

	void setActiveIqApiKey(String apiKey) throws CentralVaultClientException;

	/**
	 * Retrieve Active IQ Client Secret
	 * 
	 * @return return Active Iq Client Secret
	 * @throws CentralVaultClientException
	 */
	String getActiveIqClientSecret() throws CentralVaultClientException;

	/**
	 * update Active IQ Client Secret
	 * 
	 * @throws CentralVaultClientException
	 */
	void setActiveIqClientSecret(String clientSecret) throws CentralVaultClientException;

	/**
	 * Get DWH Reporting Secret
	 * 
	 * @return DWH Reporting Secret
	 * @throws CentralVaultClientException
	 */

	String getDwhReportingDb2Secret(String type) throws CentralVaultClientException;

	/**
	 * Set DWH Reporting Secret
	 * 
	 * @throws CentralVaultClientException
	 */

	void setDwhReportingDb2Secret(String type, String secretValue) throws CentralVaultClientException;

	/**
	 * Delete DWH Reporting Secret
	 * 
	 * @throws CentralVaultClientException
	 */

	void deleteDwhReportingDb2Secret(String type) throws CentralVaultClientException;

	/**
	 * Get DWH oadmin Secret
	 * 
	 * @return DWH oadmin Secret
	 * @throws CentralVaultClientException
	 */

	String getDwhOadminSecret(String type) throws CentralVaultClientException;

	/**
	 * Set DWH oadmin Secret
	 * 
	 * @throws CentralVaultClientException
	 */

	void setDwhOadminSecret(String type, String secretValue) throws CentralVaultClientException;

	/**
	 * Delete DWH oadmin Secret
	 * 
	 * @throws CentralVaultClientException
	 */

	void deleteDwhOadminSecret(String type) throws CentralVaultClientException;

	/**
	 * Retrieve the certificate for the specified type using the common name 
	 *
	 * @return return certificate
	 * @throws CentralVaultClientException
	 */
	public String getCertificate(String type, String cn) throws CentralVaultClientException;
}
