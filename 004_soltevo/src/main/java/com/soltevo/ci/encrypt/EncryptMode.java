/*
 * Two encryption modes, each carrying the delimiter string that getDelimeter returns.
 */
package com.soltevo.ci.encrypt;

public enum EncryptMode {
    LEGACY(":"),
    FIPS(",");

    private final String delimeter;

    EncryptMode(String delemiter) {
        this.delimeter = delemiter;
    }

    public String getDelimeter() {
        return delimeter;
    }
}
