/*
 * Helpers that keep tests apart on shared brokers through random names, and that poll a condition
 * every 50 ms up to a time limit.
 */
package com.soltevo.oci;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Unique names and bounded waits for the broker-based tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Lower-case name unique to this run, usable as a topic, channel, group or key. */
    public static String unique(String prefix) {
        // Takes the first 12 hex digits of a random UUID with its dashes removed. "cache" becomes
        // "cache_" followed by 12 hex digits.
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Waits up to timeoutMs for the condition and returns its last value. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the clock, so it always gets at least one
            // evaluation. A condition that turns true just before the deadline still counts.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
