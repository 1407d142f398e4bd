package com.soltevo.oci.jwt;

import com.nimbusds.jose.jwk.JWKSet;

/**
 * JWK Set provider.
 */
public interface JWKSetProvider {

    /**
     * JSONWebKeySet used to sign/create the Token
     * @return JSONWebKeySet
     */
    JWKSet getSignJWKSet();

    /**
     * JSONWebKeySet used for the Token validation.
     * @return JSONWebKeySet
     */
    JWKSet getVerifyJWKSet();
}
