/*
 * Contract for sending events. The overloads can add a key, a topic that overrides getTopic, and a
 * completion callback. Each send returns an Optional result of type R, and init and shutdown
 * manage the producer's lifecycle.
 */
package com.soltevo.oci.events;

import java.util.Optional;

public interface EventProducer<E extends Event, R extends ProducerResult> {

   public Topic getTopic();

   public Optional<R> sendEvent(E event);

   public Optional<R> sendEvent(E event, EventProducerCallback<R> callback);

   public Optional<R> sendEvent(E event, Topic topic);

   public Optional<R> sendEvent(E event, Topic topic, EventProducerCallback<R> callback);

   public Optional<R> sendEvent(E event, String key);

   public Optional<R> sendEvent(E event, String key, EventProducerCallback<R> callback);

   public Optional<R> sendEvent(E event, String key, Topic topic);

   public Optional<R> sendEvent(E event, String key, Topic topic, EventProducerCallback<R> callback);

   public void init() throws Exception;

   public void shutdown() throws Exception;

}
