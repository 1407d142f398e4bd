/*
 * Carries the identity of the caller of an operation: tenant, user name, role names, claim map and
 * an optional JWT. Each shorter constructor passes its arguments down to the five-argument one and
 * fills the rest with defaults. fromJwt is the only way shown to set a token, and it leaves every
 * other field null.
 */
package com.soltevo.ci.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Sufficient information for the authentication and authorization that an operation needs
 */

public class RequestContext {
    private final String tenantId;
    private final String user;
    private final String[] roles;
    private final Map<String, String> claims;
    private final String jwt;

    public RequestContext(String tenantId, String user, String[] roles, Map<String, String> claims, final String jwt) {
        this.tenantId = tenantId;
        this.user = user;
        // The roles array and claims map are stored by reference, and the getters hand back those
        // same objects, so later changes to them show through here.
        this.roles = roles;
        this.claims = claims;
        this.jwt = jwt;
    }

    public RequestContext(String tenantId, String user, String[] roles, Map<String, String> claims) {
        this(tenantId, user, roles, claims, null);
    }

    /**
     * With only a tenant and user, the roles are {"internal"}, the claims are an empty map and the
     * JWT is null.
     */
    public RequestContext(String tenantId, String user) {
        this(tenantId, user, DEFAULT_ROLES, DEFAULT_CLAIMS);
    }

    /**
     * With only a tenant, the user is also defaulted, to "_internal".
     */
    public RequestContext(String tenantId) {
        this(tenantId, DEFAULT_USER, DEFAULT_ROLES, DEFAULT_CLAIMS);
    }

    /**
     * These static defaults are set when the class is initialized, before any constructor runs, so
     * the delegating constructors never see them as null.
     */
    private static final String[] DEFAULT_ROLES = new String[] {"internal"};

    private static final String DEFAULT_USER = "_internal";

    private static final Map<String, String> DEFAULT_CLAIMS = Collections.emptyMap();

    /**
     * getTenantId, getUser, getRoles and getClaims all return null for an instance built here.
     */
    public static RequestContext fromJwt(final String jwt) {
        // When created using this method there is no user info...
        return new RequestContext(null, null, null, null, jwt);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUser() {
        return user;
    }

    public String[] getRoles() {
        return roles;
    }

    public Map<String, String> getClaims() {
        return claims;
    }

    public String getJwt() {
        return jwt;
    }

    @Override
    public String toString() {
        // The JWT is left out of this text, and null roles print as "null".
        return "tenantid:" + tenantId + "  user:" + user + "  roles:" + Arrays.toString(roles) + "  claims:" + claims;
    }
}
