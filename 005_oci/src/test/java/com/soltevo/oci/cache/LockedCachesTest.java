/*
 * Checks the read-through and write-through paths of AbstractKafkaWriteThroughCache against an
 * in-memory source map that counts reads and rejects some writes. The cache is a field, and JUnit
 * makes a new test instance per method, so each test gets its own cache and uniquely named topic.
 * The @AfterEach method cleans up that cache.
 */
package com.soltevo.oci.cache;

import static com.soltevo.oci.TestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.types.ExtendedDataEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Read-through and write-through caches, whose loads and writes run under the distributed lock
 * (Redis on 127.0.0.1:6379), over the broker at 127.0.0.1:9092.
 */
class LockedCachesTest {

    static class WriteThroughJsonCache extends AbstractKafkaWriteThroughCache<JSONObject, ExtendedDataEvent> {
        private final Topic topic = new Topic(unique("locked"), 1, (short) 1);
        /**
         * The backing store the cache loads from and writes to. It is concurrent because the cache
         * may reach it from its own threads.
         */
        final Map<String, JSONObject> source = new ConcurrentHashMap<>();
        final AtomicInteger sourceReads = new AtomicInteger();

        @Override
        protected Topic getCacheTopic() {
            return topic;
        }

        @Override
        protected Class<ExtendedDataEvent> getEventClass() {
            return ExtendedDataEvent.class;
        }

        @Override
        public JSONObject getFromSource(String key) {
            sourceReads.incrementAndGet();
            return source.get(key);
        }

        @Override
        public void writeToSource(String key, JSONObject value) {
            // A value containing "reject" makes the source write fail, which lets a test check
            // that nothing is cached after a failed write.
            if (value.containsKey("reject")) {
                throw new IllegalArgumentException("rejected by source");
            }
            source.put(key, value);
        }

        @Override
        public void removeFromSource(String key) {
            source.remove(key);
        }
    }

    private final WriteThroughJsonCache cache = new WriteThroughJsonCache();

    @AfterEach
    void cleanUp() {
        cache.cleanUp();
    }

    private static JSONObject value(String key, String value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    @Test
    void sourceOfTruthLoadsAMissOnceUnderTheLock() throws Exception {
        // Set before init, so the cache is in source-of-truth mode from the start.
        cache.asSourceOfTruth(true);
        cache.init();
        JSONObject stored = value("version", "1");
        cache.source.put("k", stored);

        assertEquals(stored, cache.get("k"));
        assertEquals(stored, cache.getAsynch("k").get());
        // The synchronous get loaded the key; the asynchronous get found it cached. One source
        // read in total.
        assertEquals(1, cache.sourceReads.get());

        // A miss in the source caches nothing, so it is looked up again.
        assertNull(cache.get("missing"));
        assertNull(cache.get("missing"));
        // 1 read for k, plus 2 for the two misses on "missing", makes 3. A null from the source is
        // never stored.
        assertEquals(3, cache.sourceReads.get());
    }

    @Test
    void writesGoToTheSourceFirstUnderTheLock() throws Exception {
        cache.init();
        JSONObject written = value("version", "2");
        cache.put("k", written);
        // assertSame shows the source received the very object that was put, not a copy.
        assertSame(written, cache.source.get("k"));
        assertEquals(written, cache.getLocal("k"));

        RuntimeException e = assertThrows(RuntimeException.class, () -> cache.put("k", value("reject", "x")));
        assertTrue(e.getCause() instanceof IllegalArgumentException);
        // The rejected write leaves the earlier value in the local cache, because the source is
        // written before the cache.
        assertEquals(written, cache.getLocal("k"));

        cache.invalidate("k");
        assertFalse(cache.source.containsKey("k"));
        assertNull(cache.getLocal("k"));
    }
}
