/*
 * Immutable pair of a name and an optional topic.
 */
package com.soltevo.ci.redis;

/**
 * A named kind of cache; one with a topic also carries pub/sub events on that channel.
 */
public class RedisCacheType {

    private final String name;
    private final String topic;

    public RedisCacheType(String name, String topic) {
        this.name = name;
        this.topic = topic;
    }

    public boolean isPubSubEvent() {
        // Both null and empty mean no pub/sub events; any other string, even one made of spaces,
        // counts.
        return topic != null && !topic.isEmpty();
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return String.format("%s[topic=%s]", name, topic);
    }

}
