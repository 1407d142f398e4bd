package com.soltevo.oci.security.tool.tls;

import com.google.common.base.MoreObjects;

/**
 * Model of the persisted {@code context-*.data} files from which
 * {@code TlsContext} instances are derived.
 */
class TlsContextData {
    /**
     * Jackson binds these public fields from the JSON file. The highest creationTimeMs marks the
     * current context.
     */
    public int version;
    public long creationTimeMs;
    public String uuid;
    public String rawToken;

    public long getCreationTimeMs() {
        return creationTimeMs;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("creationTimeMs", creationTimeMs)
            .add("uuid", uuid)
            .add("rawToken", rawToken == null ? null : "*****")
            .toString();
    }
}
