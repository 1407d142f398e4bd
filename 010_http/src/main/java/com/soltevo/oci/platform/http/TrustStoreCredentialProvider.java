package com.soltevo.oci.platform.http;

import java.io.File;

public interface TrustStoreCredentialProvider {
    String getTrustStorePassword();
    File getTrustStoreFile();
}
