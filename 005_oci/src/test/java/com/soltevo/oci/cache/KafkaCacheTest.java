/*
 * Starts several JsonCache instances on one fresh topic and checks replication between them. A put
 * or invalidate waits for acknowledgements from the heartbeating replicas. A cache joining later
 * rebuilds its contents from the topic, and a replica that stops drops out of the replica count.
 * Every started cache is collected so the @AfterEach method can clean it up, even after a failure.
 */
package com.soltevo.oci.cache;

import static com.soltevo.oci.TestSupport.await;
import static com.soltevo.oci.TestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.events.EventAction;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.types.ExtendedDataEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Replicated cache instances over one compacted topic on the broker at 127.0.0.1:9092.
 */
class KafkaCacheTest {

    /**
     * A minimal concrete cache: JSONObject values carried in ExtendedDataEvent records on the
     * given topic.
     */
    static class JsonCache extends AbstractKafkaCache<JSONObject, ExtendedDataEvent> {
        private final Topic topic;

        JsonCache(Topic topic) {
            this.topic = topic;
            // A short heartbeat interval, so replicas find one another and drop out within the 30
            // s and 10 s waits below.
            setHeartbeatInterval(500);
        }

        @Override
        protected Topic getCacheTopic() {
            return topic;
        }

        @Override
        protected Class<ExtendedDataEvent> getEventClass() {
            return ExtendedDataEvent.class;
        }
    }

    private final List<Cache<?, ?>> caches = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        caches.forEach(Cache::cleanUp);
    }

    /**
     * withHeartbeats is set before init and the cache is registered before init, so a failing init
     * is still cleaned up. The method returns only once the cache reports both initialized and
     * online.
     */
    private JsonCache start(Topic topic, boolean heartbeats) throws Exception {
        JsonCache cache = new JsonCache(topic);
        cache.withHeartbeats(heartbeats);
        caches.add(cache);
        cache.init();
        assertTrue(cache.isInitialized(30, TimeUnit.SECONDS));
        assertTrue(cache.isOnline(30, TimeUnit.SECONDS));
        return cache;
    }

    private static JSONObject value(String version) {
        JSONObject value = new JSONObject();
        value.put("version", version);
        return value;
    }

    @Test
    void putAndInvalidateReplicateWithAcksAndReachLateJoiner() throws Exception {
        Topic topic = new Topic(unique("cache"), 1, (short) 1);
        JsonCache first = start(topic, true);
        JsonCache second = start(topic, true);
        // Each heartbeating cache counts the other one but not itself, hence a count of 1 on both.
        assertTrue(await(() -> first.getReplicaCount() == 1 && second.getReplicaCount() == 1, 30000));
        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        second.registerListener((key, value, action) -> changes.add(action + ":" + key));

        // A put that returns true has reached the second replica, so the following get needs no
        // waiting.
        assertTrue(first.put("k1", value("1"), 20, TimeUnit.SECONDS));
        assertEquals("1", second.get("k1").get("version"));
        assertEquals(EventAction.UPDATE + ":k1", changes.poll(10, TimeUnit.SECONDS));

        // Starts with heartbeats off and still sees k1, which it can only have read back from the
        // topic.
        JsonCache late = start(topic, false);
        assertEquals("1", late.get("k1").get("version"));

        assertTrue(first.invalidate("k1", 20, TimeUnit.SECONDS));
        assertNull(second.get("k1"));
        assertNull(first.get("k1"));
        assertEquals(EventAction.DELETE + ":k1", changes.poll(10, TimeUnit.SECONDS));
        // The late cache sends no heartbeats, so the invalidate does not wait for it. Its removal
        // is therefore awaited rather than asserted at once.
        assertTrue(await(() -> late.get("k1") == null, 10000));
    }

    @Test
    void replicaThatStopsIsDroppedFromHeartbeats() throws Exception {
        Topic topic = new Topic(unique("heartbeat"), 1, (short) 1);
        JsonCache first = start(topic, true);
        JsonCache second = start(topic, true);
        assertTrue(await(() -> first.getReplicaCount() == 1, 30000));

        second.cleanUp();
        // Once the second cache is cleaned up, its heartbeats stop and the first cache's count
        // falls from 1 to 0 within 10 s.
        assertTrue(await(() -> first.getReplicaCount() == 0, 10000));
        // With no live replica left a put needs no acks.
        assertTrue(first.put("k", value("2"), 5, TimeUnit.SECONDS));
    }
}
