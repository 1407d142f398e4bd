/*
 * Gives background work time: until rechecks every 100 ms, at most 100 times, and a condition that
 * throws counts as not yet true.
 */
package com.soltevo.oci.profiler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

/** Polls a condition for up to ten seconds (the CSV writer and the configuration monitor work in the background). */
final class Wait {
    private Wait() {
    }

    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !isTrue(condition); i++) {
            Thread.sleep(100);
        }
        // One more check catches a condition that became true during the last sleep.
        assertTrue(isTrue(condition));
    }

    private static boolean isTrue(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }
}
