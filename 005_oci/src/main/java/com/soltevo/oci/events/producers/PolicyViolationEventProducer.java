package com.soltevo.oci.events.producers;

import com.soltevo.oci.events.EventProducerCallback;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.kafka.AbstractKafkaEventProducer;
import com.soltevo.oci.events.kafka.KafkaProducerResult;
import com.soltevo.oci.events.types.PolicyViolationEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ship the policy results.
 *
 */
public class PolicyViolationEventProducer extends AbstractKafkaEventProducer<PolicyViolationEvent> {

	// Logging
	private static final Logger logger = LoggerFactory.getLogger(PolicyViolationEventProducer.class);
	
	@Override
	protected String serializeEvent(PolicyViolationEvent event) throws Exception {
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

	/* (non-Javadoc)
	 * @see com.soltevo.oci.events.producers.AbstractEventProducer#getTopic()
	 */
	@Override
	public Topic getTopic() {
		// Policy violations get their own topic, separate from the ODATA producers.
		return Topic.POLICY_VIOLATIONS;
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
        // Pre-creates the topic so the first send only does a set lookup.
        this.createTopic(this.getTopic());		
	}
	
	/**
	 * Sends through the superclass with a new, empty map on every call, then adds debug logging.
	 */
	@Override
	protected Optional<KafkaProducerResult> doSendEvent(PolicyViolationEvent event, String key, Topic topic,
			EventProducerCallback<KafkaProducerResult> callback) throws Exception {
	
		// Submit policy violations to Kafka
		Optional<KafkaProducerResult> result = super.doSendEvent(event, key, topic, callback, new HashMap<>());
		
		// Log the policy violation message if debug level.
		if (logger.isDebugEnabled()) {
			// The event is serialized a second time, and only when debug is on. If this throws,
			// the event has already been sent, but the caller still gets an empty result because
			// AbstractEventProducer logs the exception and returns Optional.empty().
			logger.debug("PolicyViolationEvent pushed to Kafka: " + this.serializeEvent(event));
		}
		
		return result;
	}


	
}
