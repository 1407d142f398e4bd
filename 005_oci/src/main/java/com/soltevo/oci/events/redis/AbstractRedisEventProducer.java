package com.soltevo.oci.events.redis;

import com.soltevo.ci.redis.RedisCacheType;
import com.soltevo.ci.redis.RedisConfig;
import com.soltevo.ci.redis.StringMessagingRedisClusterClient;
import com.soltevo.oci.events.Event;
import com.soltevo.oci.events.EventProducerCallback;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.producers.AbstractEventProducer;

import java.util.Optional;

/**
 * Publishes events over Redis pub/sub.
 * 
 * @param <E>
 *        The type of event this producer is able to send
 */
public abstract class AbstractRedisEventProducer<E extends Event> extends AbstractEventProducer<E, RedisProducerResult> {

    /**
     * Volatile for the double-checked locking in getRedisProducer and shutdown.
     */
    private volatile StringMessagingRedisClusterClient redisProducer;

    /**
     * The Topic is mapped to a pub/sub cache type that uses the topic name for both arguments.
     */
    @Override
    protected Optional<RedisProducerResult> doSendEvent(final E event, final String key, final Topic topic, final EventProducerCallback<RedisProducerResult> callback)
            throws Exception {
        // Assume that if we're using the doSendEvent(event, key, topic) that the topic is for PubSub
        return doSendEvent(event, key, new RedisCacheType(topic.name(), topic.name()), callback);
    }

    /**
     * Serialize the given event into a form that can be pushed to Redis.
     * 
     * @param event
     *        The event to convert to a string representation
     * @return The string form of the event to use for processing
     * @throws Exception
     *         If there is a problem serializing the event
     */
    protected abstract String serializeEvent(E event) throws Exception;

    /**
     * Sends the given Event over to the publishing mechanism.
     * 
     * 
     * @param event
     *        The event to be produced
     * @param key
     *        The key of the event
     * @param redisCacheType
     *        The specific pubsub topic to coordinate the messaging between
     * @param callback
     *        The callback to use to process asynchronous similar to Kafka
     * @return The result from the producer
     * @throws Exception
     *         If there is a problem serializing the event
     */
    protected Optional<RedisProducerResult> doSendEvent(final E event, final String key, final RedisCacheType redisCacheType,
            final EventProducerCallback<RedisProducerResult> callback) throws Exception {

        // Determine if the event is going to be NULL so we can detect deletions
        final String eventString = event != null ? serializeEvent(event) : null;
        // The channel comes from the cache type, not from the Topic given to the four-argument
        // overload.
        final Topic topic = new Topic(redisCacheType.getTopic());
        // A null event is published as a null string. A null return from publish becomes an empty
        // Optional, so no result is built for it.
        final Optional<Long> optionalResult = Optional.ofNullable(getRedisProducer(redisCacheType).publish(topic.name(), eventString));

        // Only non-null publish results get wrapped.
        return optionalResult.map(RedisProducerResult::new);

    }

    /**
     * Generate the {@link RedisConfig} used to create the client
     * 
     * @param redisCacheType
     *        The {@link RedisCacheType} Used
     * @return The {@link RedisConfig} generated
     */
    protected RedisConfig getRedisConfig(final RedisCacheType redisCacheType) {
        return (new RedisConfig.Builder().setCacheType(redisCacheType)).build();
    }

    /**
     * Creates a {@link StringMessagingRedisClusterClient} if one does not already exist, then returns it.
     * 
     * @param redisCacheType
     *        The cacheTye to use if creating the producer
     * @return The producer used to interact with Redis
     */
    protected StringMessagingRedisClusterClient getRedisProducer(final RedisCacheType redisCacheType) {
        // Synchronize the creation of the producer
        if (redisProducer == null) {
            synchronized (this) {
                if (redisProducer == null) {
                    // The first caller's cache type fixes the client config. Later sends with
                    // other cache types reuse this client.
                    redisProducer = new StringMessagingRedisClusterClient(getRedisConfig(redisCacheType));
                }
            }
        }

        return redisProducer;
    }

    @Override
    public void shutdown() {

        if (redisProducer != null) {
            synchronized (this) {
                if (redisProducer != null) {
                    redisProducer.close();
                    // After shutdown, the next send creates a new client.
                    redisProducer = null;
                }
            }
        }

    }
}
