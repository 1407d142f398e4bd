package com.soltevo.oci.jwt;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyOperation;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class that handles environment properties information for JWK init
 *
 */
public class EnvironmentJWKSetProvider implements JWKSetProvider {
    /**
     * Built once at construction. Later changes to the environment are not seen.
     */
    private final JWKSet envJWKSet;

    /**
     * Constructor that builds the JWK set from the environment properties.
     *
     * @param system_env_provider Provider of the environment properties.
     */
    public EnvironmentJWKSetProvider(EnvProvider system_env_provider) {
        // We do not want to expose any of these sensitive values in the code, rather use indirects.
        String secret = system_env_provider.getEnv("JWT_SECRET");

        // The kid value is loaded the same way as the secret; a default is used if absent.
        String keyId = system_env_provider.getEnv("JWT_KID");
        // Only an absent kid gets the default. An empty value is kept as given.
        if (keyId == null) {
            keyId = "9999";
        }

        // One key carries both operations, so the same set serves signing and verifying.
        Set<KeyOperation> operationSet = new HashSet<>(Arrays.asList(KeyOperation.SIGN, KeyOperation.VERIFY));
        // JWT_SECRET must be set, since a null secret throws NullPointerException here. The bytes
        // use the platform default charset.
        JWK defaultJWK = new OctetSequenceKey.Builder(secret.getBytes()).keyID(keyId)
            .keyOperations(operationSet).algorithm(JWSAlgorithm.HS384).build();

        envJWKSet = new JWKSet(defaultJWK);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JWKSet getSignJWKSet() {
        return envJWKSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JWKSet getVerifyJWKSet() {
        return envJWKSet;
    }
}
