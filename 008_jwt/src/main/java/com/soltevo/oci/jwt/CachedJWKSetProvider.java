package com.soltevo.oci.jwt;

import com.nimbusds.jose.jwk.JWKSet;

import java.time.Clock;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CachedJWKSetProvider class caches the JWK set returned by a
 * concrete provider and refreshes it according to a read through policy.
 */
public class CachedJWKSetProvider implements JWKSetProvider {
    private JWKSet jwkSet;
    // Decides when the cached value has expired.
    private final ReadThroughPolicy readThroughPolicy;
    // The concrete implementation for getting the JWK set.
    private final JWKSetProvider concreteProvider;
    private Long lastVisitedTime;
    private final Boolean useCachedJWKSetToSign;
    private static final Logger logger = LoggerFactory.getLogger(CachedJWKSetProvider.class);

    /**
     * Constructor for the CachedJWKSetProvider class.
     *
     * @param readThroughPolicyProvider The class provider for the read through policy.
     * @param useCachedJWKSetToSign user provided var to check if CachedJWKSet is used to sign
     * @param concreteProvider The JWKSetProvider that is created when the CachedJWKSetProvider
     * is used. This is the provider that is used to get the desired list of keys.
     */
    public CachedJWKSetProvider(ReadThroughPolicy readThroughPolicyProvider, Boolean useCachedJWKSetToSign, JWKSetProvider concreteProvider) {
        readThroughPolicy = readThroughPolicyProvider;
        this.useCachedJWKSetToSign = useCachedJWKSetToSign;
        this.concreteProvider = concreteProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized JWKSet getSignJWKSet() {
        // With useCachedJWKSetToSign false, every call fetches from the concrete provider and the
        // expiry check is skipped.
        if (!useCachedJWKSetToSign || readThroughPolicy.isCacheExpired(lastVisitedTime)) {
            logger.info("Reaching out to source of truth and updating locally cached values");
            try {
                jwkSet = concreteProvider.getSignJWKSet();
                // The refresh frequency and timestamp are updated only after a successful fetch. A
                // failed fetch leaves the last visit time unchanged.
                readThroughPolicy.updateCacheRefreshFrequency();
                lastVisitedTime = Clock.systemUTC().millis();
            } catch (Exception e) {
                logger.error("Error retrieving the JWK Set", e);
            }
        }
        return jwkSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JWKSet getVerifyJWKSet() {
        // Checked outside the lock, so concurrent callers that see an expired cache may each fetch
        // in turn.
        if (readThroughPolicy.isCacheExpired(lastVisitedTime)) {
            synchronized (this) {
                try {
                    jwkSet = concreteProvider.getVerifyJWKSet();
                    readThroughPolicy.updateCacheRefreshFrequency();
                    lastVisitedTime = Clock.systemUTC().millis();
                } catch (Exception e) {
                    logger.error("Error retrieving the JWK Set", e);
                }
            }
        }
        return jwkSet;
    }

    /**
     * Only the concrete provider and the sign flag define identity. The policy and cached state
     * are ignored.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
            .append(concreteProvider)
            .append(useCachedJWKSetToSign)
            .hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CachedJWKSetProvider)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        CachedJWKSetProvider cachedJWKSetProvider = (CachedJWKSetProvider) obj;
        return new EqualsBuilder()
                .append(concreteProvider, cachedJWKSetProvider.concreteProvider)
                .append(this.useCachedJWKSetToSign, cachedJWKSetProvider.useCachedJWKSetToSign)
                .isEquals();
    }
}
