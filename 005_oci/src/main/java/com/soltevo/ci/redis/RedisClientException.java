/*
 * Checked exception; StringMessagingRedisClusterClient.subscribe throws it when a subscription is
 * not confirmed or is interrupted.
 */
package com.soltevo.ci.redis;

/**
 * Raised when a Redis client is misused or cannot do its work.
 */
public class RedisClientException extends Exception {

    public RedisClientException(String message) {
        super(message);
    }

}
