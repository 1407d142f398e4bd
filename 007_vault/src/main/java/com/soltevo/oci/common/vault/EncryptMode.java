package com.soltevo.oci.common.vault;

/**
 * Types of algorithms used to encrypt string values.
 */
public enum EncryptMode {
    /**
     * Uses ":" for delimiter.
     */
    LEGACY(":"),
    /**
     * Uses "," for delimiter.
     */
    FIPS(",");

    /**
     * Separator for values encrypted in this mode; LEGACY and FIPS use different characters.
     */
    private final String delimiter;

    EncryptMode(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDelimiter() {
        return delimiter;
    }
}
