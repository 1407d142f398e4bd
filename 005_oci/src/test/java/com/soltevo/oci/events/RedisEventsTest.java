package com.soltevo.oci.events;

import static com.soltevo.oci.TestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.ci.redis.RedisCacheType;
import com.soltevo.ci.redis.RedisClientException;
import com.soltevo.oci.events.redis.AbstractRedisEventConsumer;
import com.soltevo.oci.events.redis.AbstractRedisJsonEventProducer;
import com.soltevo.oci.events.types.ExtendedDataEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the one-node Redis cluster on 127.0.0.1:7001 (.ci/redis-cluster.sh start).
 */
class RedisEventsTest {

    private final String channel = unique("channel");
    private final BlockingQueue<ExtendedDataEvent> received = new LinkedBlockingQueue<>();

    private final AbstractRedisEventConsumer<ExtendedDataEvent> consumer = new AbstractRedisEventConsumer<ExtendedDataEvent>() {
        @Override
        public Topic getTopic() {
            return new Topic(channel);
        }

        @Override
        protected ExtendedDataEvent deserializeEvent(String event) throws Exception {
            return EventEnvelope.fromJson(event, ExtendedDataEvent.class);
        }

        @Override
        public void processEvent(ExtendedDataEvent event, String key) {
            received.add(event);
        }

        @Override
        protected void doCreateTopic(Topic topic) {
            // pub/sub channels need no creating
        }
    };

    private final AbstractRedisJsonEventProducer<ExtendedDataEvent> producer = new AbstractRedisJsonEventProducer<ExtendedDataEvent>() {
        @Override
        public Topic getTopic() {
            return new Topic(channel);
        }

        @Override
        public void init() {
        }

        @Override
        protected void doCreateTopic(Topic topic) {
        }
    };

    @AfterEach
    void shutdown() {
        consumer.shutdown();
        producer.shutdown();
    }

    @Test
    void publishedEventReachesSubscriber() throws Exception {
        consumer.startListening();
        ExtendedDataEvent event = new ExtendedDataEvent("{\"version\":\"1\"}");
        event.setTenantId("t1");

        assertEquals(1L, producer.sendEvent(event).orElseThrow().getResult());
        ExtendedDataEvent got = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(event.getEventID(), got.getEventID());
        assertEquals("t1", got.getTenantId());
    }

    @Test
    void listeningWithoutPubSubTopicFails() {
        assertThrows(RedisClientException.class, () -> consumer.startListening(new RedisCacheType(channel, null)));
    }
}
