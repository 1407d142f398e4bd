/*
 * Wraps one JedisCluster for string pub/sub. The constructor turns the configured node list into a
 * set of host and port seeds, and publish goes straight to the cluster. Each subscribe starts a
 * daemon thread that blocks in the cluster's subscribe call and reports back through a latch.
 * Every listener is kept in subscriptions so that close can unsubscribe them before it closes the
 * cluster connection.
 */
package com.soltevo.ci.redis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

/**
 * Publishes and subscribes to string messages on a Redis cluster.
 */
public class StringMessagingRedisClusterClient {
    private static final Logger logger = LoggerFactory.getLogger(StringMessagingRedisClusterClient.class);
    private static final long SUBSCRIBE_WAIT_SECONDS = 10;

    private final JedisCluster cluster;
    /**
     * Copy-on-write so close can iterate the list while subscribe adds to it from other threads.
     */
    private final List<JedisPubSub> subscriptions = new CopyOnWriteArrayList<>();

    public StringMessagingRedisClusterClient(RedisConfig config) {
        Set<HostAndPort> nodes = new HashSet<>();
        for (String node : config.getClusterNodes().split(",")) {
            // Trimming allows spaces after the commas, and repeated entries collapse in the set.
            nodes.add(HostAndPort.from(node.trim()));
        }
        this.cluster = new JedisCluster(nodes);
    }

    /**
     * Returns the number of subscribers that received the message.
     */
    public Long publish(String channel, String message) {
        return cluster.publish(channel, message);
    }

    /**
     * Listens on its own thread; returns once Redis has confirmed the subscription (or after a
     * bounded wait).
     */
    public void subscribe(String channel, GenericRedisMessageHandler<String, String> handler) throws RedisClientException {
        // Counted down when Redis confirms the subscription, which lets the caller wait for it.
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub pubSub = new JedisPubSub() {
            @Override
            public void onSubscribe(String subscribedChannel, int subscribedChannels) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String messageChannel, String message) {
                // Catching here keeps a failing handler from ending the listening loop; the error
                // is only logged.
                try {
                    handler.handleMessage(messageChannel, message);
                } catch (Exception e) {
                    logger.error(String.format("Failed to handle message on channel %s", messageChannel), e);
                }
            }
        };
        // Added before the thread starts, so close can reach the listener even if confirmation
        // never arrives.
        subscriptions.add(pubSub);
        Thread thread = new Thread(() -> {
            try {
                // Blocks until the listener is unsubscribed or the connection fails.
                cluster.subscribe(pubSub, channel);
            } catch (RuntimeException e) {
                logger.error(String.format("Subscription to channel %s ended", channel), e);
            }
        }, "redis-subscriber-" + channel);
        // A daemon thread, so an open subscription does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        try {
            // On timeout the thread keeps running and the listener stays registered; the exception
            // only reports that no confirmation came within 10 seconds.
            if (!subscribed.await(SUBSCRIBE_WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new RedisClientException("Subscription to channel " + channel + " not confirmed");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to the checked exception.
            Thread.currentThread().interrupt();
            throw new RedisClientException("Interrupted subscribing to channel " + channel);
        }
    }

    public void close() {
        for (JedisPubSub pubSub : subscriptions) {
            // Only active listeners are unsubscribed, which ends their blocking subscribe calls
            // and lets their threads finish.
            if (pubSub.isSubscribed()) {
                pubSub.unsubscribe();
            }
        }
        subscriptions.clear();
        cluster.close();
    }

}
