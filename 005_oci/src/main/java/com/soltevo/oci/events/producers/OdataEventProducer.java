package com.soltevo.oci.events.producers;

import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.kafka.AbstractKafkaEventProducer;
import com.soltevo.oci.events.types.OdataEvent;

import java.util.Collections;
import java.util.Map;

/**
 * Small sample of how the producer base classes can reduce work required by an event implementation.
 */
public class OdataEventProducer extends AbstractKafkaEventProducer<OdataEvent> {

    @Override
    public Topic getTopic() {
        // Shares this topic with DatasourceEventProducer.
        return Topic.ODATA;
    }

    @Override
    protected String serializeEvent(final OdataEvent event) throws Exception {
        return event.toJson();
    }

    @Override
    protected Map<String, String> getTopicConfig() {
        return Collections.emptyMap();
    }

    @Override
    protected Map<String, String> getKafkaProducerConfig() {
        return Collections.emptyMap();
    }

    /**
     * This is an additional method to create the Topic because even with a running cluster, it takes too long to create
     * a topic. So we will make sure its created on startup so when we need it too, its already been created.
     * 
     * @throws Exception
     *         If the topic cannot be created
     */
    @Override
    public void init() throws Exception {
        // Creating the topic here means the first send only does a set lookup instead of a topic
        // creation.
        this.createTopic(this.getTopic());
    }

}
