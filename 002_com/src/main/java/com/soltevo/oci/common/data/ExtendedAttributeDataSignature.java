/*
 * Immutable value holding what a signature of an attribute set records, so callers can compare two
 * sets by size and hash without the data itself.
 */
package com.soltevo.oci.common.data;

/**
 * The size and content hash of an ExtendedAttributeData, and whether that data is obsolete.
 */
public class ExtendedAttributeDataSignature {

    /**
     * Number of items in the data; the tests show two items giving size 2.
     */
    private final int size;
    private final long hash;
    /**
     * Set by the caller that asks getSignature(true) of the data; it is not derived here.
     */
    private final boolean obsolete;

    public ExtendedAttributeDataSignature(int size, long hash, boolean obsolete) {
        this.size = size;
        this.hash = hash;
        this.obsolete = obsolete;
    }

    public int getSize() {
        return size;
    }

    public long getHash() {
        return hash;
    }

    public boolean isObsolete() {
        return obsolete;
    }
}
