/*
 * Tests TimedCacheMap's background loading. A get never waits for the loader, so the tests poll
 * isRefreshing until a load finishes. The first test shows the initial load and the update
 * callback, and the second shows that failed refreshes keep the last good contents.
 */
package com.soltevo.oci.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class TimedCacheMapTest {

    private static void awaitRefresh(TimedCacheMap<?, ?> cache) throws InterruptedException {
        // Polls at most 200 times at 10 ms, about two seconds, then returns even if a refresh is
        // still running.
        for (int i = 0; i < 200 && cache.isRefreshing(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    void firstReadQueuesTheLoadAndLaterReadsSeeIt() throws Exception {
        AtomicReference<Map<String, String>> seen = new AtomicReference<>();
        TimedCacheMap<String, String> cache = new TimedCacheMap<>(() -> Collections.singletonMap("k", "v"), 60_000, 1);
        cache.setUpdateCallback(seen::set);
        // Nothing is loaded yet, so the first get returns null while the load runs.
        assertNull(cache.get("k"));
        awaitRefresh(cache);
        assertEquals("v", cache.get("k"));
        assertEquals("d", cache.getOrDefault("other", "d"));
        // The update callback received the loaded map.
        assertEquals(Collections.singletonMap("k", "v"), seen.get());
    }

    @Test
    void failedRefreshKeepsOldContentsAfterRetries() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        TimedCacheMap<String, String> cache = new TimedCacheMap<>(() -> {
            // Only the first call succeeds, and every later call fails.
            if (calls.incrementAndGet() > 1) {
                throw new IllegalStateException("down");
            }
            return Collections.singletonMap("k", "v1");
        }, 0, 3);
        cache.get("k");
        awaitRefresh(cache);
        // Lets time pass after the first load before the next get, which starts the failing
        // refreshes.
        Thread.sleep(5);
        assertEquals("v1", cache.get("k"));
        awaitRefresh(cache);
        assertEquals("v1", cache.get("k"));
        // At least four loader calls: the first successful load plus three failed attempts.
        assertTrue(calls.get() >= 4, "three attempts after the first load");
    }
}
