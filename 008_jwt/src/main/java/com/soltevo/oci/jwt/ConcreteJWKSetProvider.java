package com.soltevo.oci.jwt;

import com.soltevo.oci.central.vault.CentralVaultClientAccess;
import com.soltevo.oci.central.vault.CentralVaultClientException;
import com.nimbusds.jose.jwk.JWKSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The ConcreteJWKSetProvider class can act as a provider and provide
 * the desired JWKSet key based on the type of service. The caller can
 * use this key pair to sign and verify the payload based on the type
 * field.
 *
 */
public class ConcreteJWKSetProvider implements JWKSetProvider {
    /**
     * Selects the vault path the keys are read from.
     */
    private final Type type;

    /**
     * Constructor for the ConcreteJWKSetProvider.
     *
     * @param type The enum type representing the service that is being
     * configured by the request.
     */
    public ConcreteJWKSetProvider(Type type) {
        this.type = type;
    }

    /**
     * Gets the requested JWK Set from the Central Vault client.
     *
     * @return the JWK Set.
     */
    private JWKSet getJWKSet() {
        // Every call reads from the vault. Nothing is cached here.
        try {
            return CentralVaultClientAccess.getInstance().getJWTKeys(type.getPath());
        } catch (CentralVaultClientException e) {
            // The checked vault exception is wrapped unchecked, so CachedJWKSetProvider's catch of
            // Exception still keeps its old set.
            throw new RuntimeException( "Exception retrieving JWK Set from central vault.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JWKSet getSignJWKSet() {
        // Sign and verify return the same set read from the same path.
        return getJWKSet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JWKSet getVerifyJWKSet() {
        return getJWKSet();
    }

    /**
     * Getter for the service type.
     *
     * @return the service type enum.
     */
    public Type getType() {
        return type;
    }

    /**
     * Identity depends only on the type, so two providers for the same type are equal.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
            .append(type)
            .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConcreteJWKSetProvider)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        ConcreteJWKSetProvider concreteProviderImpl = (ConcreteJWKSetProvider) obj;
        return new EqualsBuilder()
                .append(this.type, concreteProviderImpl.type)
                .isEquals();
    }
}
