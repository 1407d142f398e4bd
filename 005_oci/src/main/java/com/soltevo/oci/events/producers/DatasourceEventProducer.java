package com.soltevo.oci.events.producers;

import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.kafka.AbstractKafkaEventProducer;
import com.soltevo.oci.events.types.DatasourceEvent;

import java.util.Collections;
import java.util.Map;

/**
 * Small sample of how the producer base classes can reduce work required by an event implementation.
 */
public class DatasourceEventProducer extends AbstractKafkaEventProducer<DatasourceEvent> {

    @Override
    public Topic getTopic() {
        // Uses the same topic as OdataEventProducer, so datasource and odata events share one
        // topic.
        return Topic.ODATA;
    }

    @Override
    protected String serializeEvent(final DatasourceEvent event) throws Exception {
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
        // Because createTopic records the topic, the first send after init skips the creation
        // step.
        this.createTopic(this.getTopic());
    }

}
