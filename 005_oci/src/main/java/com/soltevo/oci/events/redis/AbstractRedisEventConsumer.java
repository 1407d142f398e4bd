package com.soltevo.oci.events.redis;

import com.soltevo.ci.redis.GenericRedisMessageHandler;
import com.soltevo.ci.redis.RedisCacheType;
import com.soltevo.ci.redis.RedisClientException;
import com.soltevo.ci.redis.RedisConfig;
import com.soltevo.ci.redis.StringMessagingRedisClusterClient;
import com.soltevo.oci.events.Event;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.consumers.AbstractEventConsumer;

/**
 * Simplifies Redis consumption.
 * <p>
 * Provides the ability to simply declare payload types.
 * </p>
 * 
 * @param <E>
 *        The type of Event this is able to consume
 */
public abstract class AbstractRedisEventConsumer<E extends Event> extends AbstractEventConsumer<E> {

    /**
     * Volatile so the double-checked locking in getRedisConsumer and shutdown sees a fully
     * published client.
     */
    private volatile StringMessagingRedisClusterClient redisConsumer;

    /**
     * Null until the first getRedisConsumer call, which assigns it together with the client.
     */
    private GenericRedisMessageHandler<String, String> messageHandler;

    /**
     * Attempts to deserialze the given string into an Event of the generic type.
     * 
     * @param event
     *        The string form of the event
     * @return The deserialized event object representation
     * @throws Exception
     *         If there is a problem deserializing the event
     */
    protected abstract E deserializeEvent(String event) throws Exception;

    @Override
    public void startListening() throws Exception {
        final Topic topic = getTopic();

        // The topic name is used for both RedisCacheType arguments, so the subscription channel is
        // the topic name.
        startListening(new RedisCacheType(topic.name(), topic.name()));
    }

    /**
     * The starts the process of listening for published events.
     * 
     * 
     * @param specificRedisCachePubSubTopic
     *        Use the provided RedisCacheType instead of generating one from the Event this is registered to handle
     * @throws Exception
     *         If there is an error starting the listening process
     */
    public void startListening(final RedisCacheType specificRedisCachePubSubTopic) throws Exception {

        // Make sure there is a topic in the RedisCacheType and create topic
        if (specificRedisCachePubSubTopic.isPubSubEvent()) {
            final Topic topic = new Topic(specificRedisCachePubSubTopic.getTopic());
            // The subscribe call below depends on Java evaluating getRedisConsumer before it reads
            // messageHandler as the argument. The first call assigns the handler, so it is not
            // null when it is passed.
            createTopic(topic);

            // Start listening...
            getRedisConsumer(specificRedisCachePubSubTopic).subscribe(topic.name(), messageHandler);

        } else {
            // Without a pub/sub topic there is nothing to subscribe to, so this fails instead of
            // listening.
            throw new RedisClientException("Cannot subscribe to topic, no topic supplied in RedisCacheType: " + specificRedisCachePubSubTopic);
        }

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
     *        The cacheTye to use if creating the consumer
     * @return The consumer used to interact with Redis
     * @throws Exception
     *         Unable to create the redisConsumer
     */
    protected StringMessagingRedisClusterClient getRedisConsumer(final RedisCacheType redisCacheType) throws Exception {
        // Synchronize the creation of the consumer
        if (redisConsumer == null) {
            synchronized (this) {
                if (redisConsumer == null) {
                    // Only the cache type from the first call shapes the client config. Later
                    // calls with a different RedisCacheType reuse the existing client.
                    redisConsumer = new StringMessagingRedisClusterClient(getRedisConfig(redisCacheType));
                    messageHandler = (final String channel, final String message) -> {
                        // Deserialization errors are thrown out of the handler, and processEvent
                        // is not called for that message.
                        final E event = deserializeEvent(message);
                        // The tenant comes from the deserialized event, not from the channel.
                        processEvent(event, event.getTenantId());
                    };
                }
            }
        }

        return redisConsumer;
    }

    @Override
    public void shutdown() {

        if (redisConsumer != null) {
            synchronized (this) {
                if (redisConsumer != null) {
                    redisConsumer.close();
                    // Clearing the field lets a later getRedisConsumer build a new client and
                    // handler.
                    redisConsumer = null;
                }
            }
        }

    }
}
