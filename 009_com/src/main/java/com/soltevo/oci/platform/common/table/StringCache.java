/*
 * Shares one instance among equal strings through a weak Guava interner, letting unused ones be
 * collected; null passes through unchanged.
 */
package com.soltevo.oci.platform.common.table;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

public class StringCache {

    private static final Interner<String> STRING_INTERNER = Interners.newWeakInterner();

    public static String get(String val) {
        if (val == null)
            return null;
        return STRING_INTERNER.intern(val);
    }
}
