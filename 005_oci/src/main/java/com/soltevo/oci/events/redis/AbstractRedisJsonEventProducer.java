package com.soltevo.oci.events.redis;

import com.soltevo.oci.events.AbstractJsonDataEvent;

/**
 * Adds the ability for the user of the producer to specify the way the json is formatted.
 * 
 * @param <E> The Event type
 */
public abstract class AbstractRedisJsonEventProducer<E extends AbstractJsonDataEvent> extends AbstractRedisEventProducer<E> {

    /* A flag to indicate what types of json structure is going to be created */
    private boolean sendFlatJson;

    /**
     * Constructor uses default for json flattening, which is false
     */
    public AbstractRedisJsonEventProducer() {
        // By default events are sent as nested JSON.
        this(false);
    }

    /**
     * This constructor indicates that a particular flat json structure should be used
     * 
     * @param sendFlatJson
     *        A flag indicating the particular Json format
     */
    public AbstractRedisJsonEventProducer(final boolean sendFlatJson) {
        this.sendFlatJson = sendFlatJson;
    }

    @Override
    protected String serializeEvent(final E event) throws Exception {

        // Determine if the event is going to be NULL so we can detect deletions
        String serializedEvent = null;
        // A null event stays null, so it is published as a null message.
        if (event != null) {
            // The format is fixed per instance at construction, so every event from one producer
            // uses the same JSON shape.
            if (sendFlatJson) {
                serializedEvent = event.toFlatJson();
            } else {
                serializedEvent = event.toJson();
            }
        }

        return serializedEvent;
    }

}
