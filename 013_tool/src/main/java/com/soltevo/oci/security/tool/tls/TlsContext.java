/*
 * Pairs a UUID with a parsed one-time token and derives from them the AU key store and trust store
 * paths, the vault keys for their passwords, and the server URLs. The UUID field drives every file
 * path and vault key, while getAuUuid and getTenantId come from the token's own claims. fromData
 * builds an instance from a deserialized context file and returns null instead of throwing.
 * isContextFileName lets the loader choose which files to read.
 */
package com.soltevo.oci.security.tool.tls;

import com.google.common.base.Preconditions;
import com.soltevo.oci.security.tool.CommonUtils;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the one-time token together with the UUID that locates the AU key
 * store, trust store and their vault passwords.
 *
 * <p>
 * Instances are derived from {@code context-*.data} files. Two instances are
 * equal when they have the same UUID.
 */
public class TlsContext {
    private static final Logger logger =LogManager.getLogger();
    private static final String AU_TRUST_STORE_FILE_PREFIX =  "au-trust-";
    private static final String AU_TRUST_STORE_FILE_EXTENSION = ".keystore";
    private static final String AU_KEY_STORE_FILE_PREFIX = "au-key-";
    private static final String AU_KEY_STORE_FILE_EXTENSION = ".keystore";
    private static final String CONTEXT_FILE_PREFIX = "context-";
    private static final String CONTEXT_FILE_EXTENSION = ".data";

    private final String uuid;
    private final OneTimeToken oneTimeToken;

    /**
     * A null or empty UUID is rejected with IllegalArgumentException and a null token with
     * NullPointerException; a whitespace-only UUID passes.
     */
    public TlsContext(String uuid, OneTimeToken oneTimeToken) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(uuid), "Empty UUID");
        Preconditions.checkNotNull(oneTimeToken, "Undefined one-time token");
        this.uuid = uuid;
        this.oneTimeToken = oneTimeToken;
    }

    /**
     * Fails with a NullPointerException naming the claim when the token lacks it, whereas
     * getAuUuid and getTenantId just return null.
     */
    public String getServerUrl() {
        return Objects.requireNonNull(
            oneTimeToken.getServerUrl(),
            "Server URL missing from one-time token");
    }

    public String getAuLoginUrl() {
        return Objects.requireNonNull(
            oneTimeToken.getAuLoginUrl(),
            "AU login URL missing from one-time token");
    }

    public String getAuUuid() {
        return oneTimeToken.getAuUuid();
    }

    public String getTenantId() {
        return oneTimeToken.getTenantId();
    }

    /**
     * For runtime dir R and UUID abc this yields R/conf/cert/au-trust-abc.keystore; the runtime
     * dir is re-read on each call.
     */
    public Path getAuTrustStoreFile() {
        Path auTrustStoreDire = Path.of(SystemUtil.getAuRuntimeDir())
            .resolve(Path.of("conf", "cert"));

        return auTrustStoreDire.resolve(AU_TRUST_STORE_FILE_PREFIX + uuid + AU_TRUST_STORE_FILE_EXTENSION);
    }

    /**
     * Same layout under conf/acqkeys, for example R/conf/acqkeys/au-key-abc.keystore for UUID abc.
     */
    public Path getAuKeyStoreFile() {
        Path auKeyStoreDir = Path.of(SystemUtil.getAuRuntimeDir())
            .resolve(Path.of("conf", "acqkeys"));

        return auKeyStoreDir.resolve(AU_KEY_STORE_FILE_PREFIX + uuid + AU_KEY_STORE_FILE_EXTENSION);
    }

    public String getAuTrustStorePasswordKey() {
        return "truststore_new_password." + uuid;
    }

    /**
     * Looks the password up in the AU vault on every call, under a key such as
     * truststore_new_password.abc.
     */
    public String getAuTrustStorePassword() {
        return CommonUtils.getAuVault().get(getAuTrustStorePasswordKey());
    }

    public String getAuKeyStorePasswordKey() {
        return "keystore_new_password." + uuid;
    }

    public String getAuKeyStorePassword() {
        return CommonUtils.getAuVault().get(getAuKeyStorePasswordKey());
    }

    /**
     * Checks the name only: context-1.data matches and context-1.data.bak does not. Whether the
     * path is a regular file is left to the caller.
     */
    static boolean isContextFileName(Path file) {
        return nameStartsWith(file) && nameEndsWith(file);
    }

    private static boolean nameStartsWith(Path file) {
        return file.getFileName().toString().startsWith(CONTEXT_FILE_PREFIX);
    }

    private static boolean nameEndsWith(Path file) {
        return file.getFileName().toString().endsWith(CONTEXT_FILE_EXTENSION);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TlsContext)) {
            return false;
        }

        // Only the UUID counts, so contexts built from different files or tokens with the same
        // UUID are equal; hashCode hashes the same field.
        return this.uuid.equals(((TlsContext) obj).uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Nullable
    static TlsContext fromData(TlsContextData data) {
        logger.info("get TlsContext from data " + data);
        try {
            // Any RuntimeException from the constructor or from token parsing, such as an empty
            // UUID or a malformed token, is logged and turned into null so a loader can skip the
            // entry. The toString of data masks the raw token in both log lines.
            return new TlsContext(data.uuid, new OneTimeToken(data.rawToken));
        } catch (RuntimeException e) {
            logger.error("Failed to derive TlsContext from data " + data + ": " + e.getMessage(), e);
        }

        return null;
    }
}
