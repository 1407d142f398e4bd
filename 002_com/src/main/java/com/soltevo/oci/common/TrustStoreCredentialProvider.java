package com.soltevo.oci.common;

/**
 * Interface that defines an object that can provide trust store credentials
 *
 */
public interface TrustStoreCredentialProvider extends com.soltevo.ci.ssl.TrustStoreCredentialProvider {
}
