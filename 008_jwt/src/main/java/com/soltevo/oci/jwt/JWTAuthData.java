package com.soltevo.oci.jwt;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Data about authenticated user.
 * Usually stored in the token or used outside of it.
 *
 */
public class JWTAuthData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Tenant payload claim for token creation and validation
     */
    public static final String CLAIM_TENANT = "tenant";

    /**
     * Login payload claim for token creation and validation
     */
    public static final String CLAIM_LOGIN = "login";

    /**
     * List of user roles payload claim for token creation and validation
     */
    public static final String CLAIM_ROLES = "roles";

    /**
     * Cluster id payload claim for token creation and validation
     */
    public static final String CLAIM_CLUSTER = "cluster";

    /**
     * Reporting role payload claim for token creation and validation
     */
    public static final String CLAIM_REPORTING = "reportingRole";

    /**
     * cloud secure role payload claim for token creation and validation
     */
    public static final String CLAIM_CLOUD_SECURE = "cloudSecureRole";

    private final String tenant;
    private final String login;
    private final Set<String> roles;
    private final Date expireAt;
    private final Map<String, String> claims;

    private final Date issueAt;

    /**
     * Instantiates a new jwt auth data.
     *
     * @param tenant   the tenant
     * @param login    the login
     * @param expireAt the expire at
     * @param roles    the roles
     */
    public JWTAuthData(String tenant, String login, Date expireAt, String... roles) {
        // Null claims make the next constructor create an empty mutable map.
        this(tenant, login, expireAt, (Map<String, String>) null, roles);
    }

    /**
     * Instantiates a new jwt auth data.
     *
     * @param tenant   the tenant
     * @param login    the login
     * @param expireAt the expire at
     * @param claims   the claims
     * @param roles    the roles
     */
    public JWTAuthData(String tenant, String login, Date expireAt, Map<String, String> claims, String...roles) {
        // issueAt stays null when it is not supplied.
        this(tenant, login, expireAt, null, claims, roles);
    }

    /**
     * Instantiates a new jwt auth data.
     *
     * @param tenant   the tenant
     * @param login    the login
     * @param expireAt the expire at
     * @param issueAt  the issue at
     * @param claims   the claims
     * @param roles    the roles
     */
    public JWTAuthData(String tenant, String login, Date expireAt, Date issueAt, Map<String, String> claims, String...roles) {
        this.tenant = tenant;
        this.login = login;
        // Duplicate roles collapse. For example, "a","a","b" gives {a,b}. Either way the set is
        // unmodifiable, and a null roles array throws NullPointerException.
        this.roles = roles.length == 0 ? Collections.emptySet() : Collections.unmodifiableSet(Arrays.stream(roles).collect(Collectors.toSet()));
        this.expireAt = expireAt;
        // A caller's map is kept without copying, so addClaim writes into it. If that map is
        // unmodifiable, addClaim throws.
        this.claims = claims == null ? new HashMap<>() : claims;
        this.issueAt = issueAt;
    }

    /**
     * Gets the tenant.
     *
     * @return the tenant
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * Gets the login.
     *
     * @return the login
     */
    public String getLogin() {
        return login;
    }

    /**
     * Gets the roles.
     *
     * @return the roles
     */
    public Set<String> getRoles() {
        return roles;
    }

    /**
     * Gets the expire at.
     *
     * @return the expire at
     */
    public Date getExpireAt() {
        return expireAt;
    }

    /**
     * Gets the issue at.
     *
     * @return the issue at
     */
    public Date getIssueAt() {
        return issueAt;
    }

    /**
     * Adds the claim.
     *
     * @param claimName  the claim name
     * @param claimValue the claim value
     */
    public void addClaim(String claimName, String claimValue) {
        claims.put(claimName, claimValue);
    }

    /**
     * Gets the claims.
     *
     * @return the claims
     */
    public Map<String, String> getClaims() {
        // A read-only view that still reflects later addClaim calls.
        return Collections.unmodifiableMap(claims);
    }

    /**
     * Sets the cluster.
     *
     * @param clusterIdValue the new cluster
     */
    public void setCluster(String clusterIdValue) {
        // The cluster is stored as an ordinary claim, so it shows in getClaims and a later
        // addClaim with "cluster" replaces it.
        addClaim(JWTAuthData.CLAIM_CLUSTER, clusterIdValue);
    }

    /**
     * Gets the cluster.
     *
     * @return the cluster
     */
    public String getCluster() {
        return getClaims().get(JWTAuthData.CLAIM_CLUSTER);
    }

    /**
     * issueAt is excluded from equality and hashing, so data differing only in issue time compares
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JWTAuthData that = (JWTAuthData) o;

        if (tenant != null ? !tenant.equals(that.tenant) : that.tenant != null) {
            return false;
        }
        if (login != null ? !login.equals(that.login) : that.login != null) {
            return false;
        }
        if (roles != null ? !roles.equals(that.roles) : that.roles != null) {
            return false;
        }
        if (expireAt != null ? !expireAt.equals(that.expireAt) : that.expireAt != null) {
            return false;
        }
        return claims != null ? claims.equals(that.claims) : that.claims == null;
    }

    /**
     * Claims are mutable, so the hash changes after addClaim. Avoid adding claims while the object
     * is a hash key.
     */
    @Override
    public int hashCode() {
        int result = tenant != null ? tenant.hashCode() : 0;
        result = 31 * result + (login != null ? login.hashCode() : 0);
        result = 31 * result + (roles != null ? roles.hashCode() : 0);
        result = 31 * result + (expireAt != null ? expireAt.hashCode() : 0);
        result = 31 * result + (claims != null ? claims.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JWTAuthData{");
        sb.append("tenant='").append(tenant).append('\'');
        sb.append(", login='").append(login).append('\'');
        sb.append(", roles=").append(roles);
        sb.append(", expireAt=").append(expireAt);
        sb.append(", issueAt=").append(issueAt);
        sb.append(", claims=").append(claims);
        sb.append('}');
        return sb.toString();
    }
}
