/*
 * Callback for subscriptions; the cluster client shown logs any exception it throws and keeps
 * listening.
 */
package com.soltevo.ci.redis;

/**
 * Receives each message published on a subscribed channel.
 */
@FunctionalInterface
public interface GenericRedisMessageHandler<K, V> {

    void handleMessage(K channel, V message) throws Exception;

}
