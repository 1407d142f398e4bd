/*
 * Formats a collection as a bracketed, comma-separated list for log lines; STRING_DISPLAY is a
 * shared instance.
 */
package com.seldania.commons.util;

import java.util.Collection;

/**
 * Prints collections for log messages.
 */
public class CollectionPrinter {

    /**
     * Prints each element with String.valueOf.
     */
    public static final CollectionPrinter STRING_DISPLAY = new CollectionPrinter();

    /**
     * The elements in iteration order, separated by ", " and enclosed in brackets.
     */
    public String toStringNoSort(Collection<?> collection) {
        StringBuilder sb = new StringBuilder("[");
        for (Object element : collection) {
            // A length above 1 means something follows the bracket, so a and b give [a, b], and an
            // empty collection gives [].
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(String.valueOf(element));
        }
        return sb.append(']').toString();
    }
}
