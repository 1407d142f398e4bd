package com.soltevo.oci.events.redis;

import com.soltevo.oci.events.ProducerResult;

/**
 * Wraps the result of publishing an event to Redis.
 * 
 */
public class RedisProducerResult implements ProducerResult {

    /**
     * When built through doSendEvent this is never null, because null publish results are filtered
     * out first.
     */
    private final Long result;

    public RedisProducerResult(final Long result) {
        this.result = result;
    }

    public Long getResult() {
        return result;
    }

}
