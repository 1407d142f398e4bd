/*
 * Accumulating hasher: each hash call folds more bytes into the running value and returns this, so
 * calls chain, and a different call order gives a different result.
 */
package com.soltevo.oci.common.util;

import java.nio.charset.StandardCharsets;

/**
 * A 64-bit FNV-1a hash over a sequence of values, fed in order. Strings are fed as their UTF-8
 * bytes with no delimiter, numbers as their 8 bytes.
 */
public class StrongHash {

    private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    /**
     * Running state; an instance that has been fed nothing reports the offset basis.
     */
    private long value = OFFSET_BASIS;

    public StrongHash hash(byte b) {
        // Masking with 0xff stops a negative byte from sign-extending into the high bits before
        // the XOR.
        value = (value ^ (b & 0xff)) * PRIME;
        return this;
    }

    public StrongHash hash(String s) {
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            hash(b);
        }
        return this;
    }

    public StrongHash hash(long l) {
        // Big-endian: the shifts 56, 48, ... down to 0 feed the most significant byte first.
        for (int shift = 56; shift >= 0; shift -= 8) {
            hash((byte) (l >>> shift));
        }
        return this;
    }

    public StrongHash hash(double d) {
        // Hashes the bit pattern, so 0.0 and -0.0 give different values, while every NaN collapses
        // to the one canonical pattern.
        return hash(Double.doubleToLongBits(d));
    }

    public StrongHash hash(boolean b) {
        return hash((byte) (b ? 1 : 0));
    }

    public long getValue() {
        return value;
    }
}
