/*
 * Supplies a trust store file and the password that opens it.
 */
package com.soltevo.ci.ssl;

import java.io.File;

public interface TrustStoreCredentialProvider {
    String getTrustStorePassword();
    File getTrustStoreFile();
}
