/*
 * Time periods, each holding its fixed length in milliseconds.
 */
package com.seldania.commons.types;

/**
 * Fixed-length time periods.
 */
public enum Period {
    /**
     * 3,600,000 ms; the L suffix makes the product long arithmetic.
     */
    HOUR(60L * 60 * 1000),
    DAY(24L * 60 * 60 * 1000),
    WEEK(7L * 24 * 60 * 60 * 1000);

    private final long milliseconds;

    Period(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public long milliseconds() {
        return milliseconds;
    }
}
