package com.soltevo.oci.events.producers;

import com.google.common.collect.Sets;
import com.soltevo.oci.events.Event;
import com.soltevo.oci.events.EventProducer;
import com.soltevo.oci.events.EventProducerCallback;
import com.soltevo.oci.events.KeyedEvent;
import com.soltevo.oci.events.ProducerResult;
import com.soltevo.oci.events.Topic;

import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.errors.TopicExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of an EventProducer, which is able to handle common behavior.
 * <p>
 * It will handle topic creation and make decisions about the topic and key to send the message on.
 * </p>
 * 
 * @param <E>
 *        The type of event to produce.
 * @param <R>
 *        The type of result expected from a produced event.
 * 
 */
public abstract class AbstractEventProducer<E extends Event, R extends ProducerResult> implements EventProducer<E, R> {

    private static final transient Logger logger = LoggerFactory.getLogger(AbstractEventProducer.class);

    /**
     * The topics we have made, used to try to keep topic creation to an ok rate.
     */
    private Set<Topic> topicsMade;

    {
        // Concurrent set so the unlocked contains check in createTopic is safe to run alongside
        // adds; the same set is also the lock object for topic creation.
        topicsMade = Sets.newConcurrentHashSet();
    }

    @Override
    public Optional<R> sendEvent(final E event) {

        // The cast picks the callback overload, which fills in getTopic(); a bare null would be
        // ambiguous with the Topic and String two-argument overloads.
        return sendEvent(event, (EventProducerCallback<R>) null);

    }

    @Override
    public Optional<R> sendEvent(final E event, final EventProducerCallback<R> callback) {

        // With no topic given, the producer's own getTopic() decides where the event goes.
        final Topic topic = getTopic();
        return sendEvent(event, topic, callback);

    }

    @Override
    public Optional<R> sendEvent(final E event, final Topic topic) {

        return sendEvent(event, topic, null);

    }

    @Override
    public Optional<R> sendEvent(final E event, final Topic topic, final EventProducerCallback<R> callback) {

        // If this is a KeyedEvent, allow it to provide the Key
        if (KeyedEvent.class.isAssignableFrom(event.getClass())) {
            return sendEvent(event, ((KeyedEvent) event).getKey(), topic, callback);
        } else {
            // Plain events go out with a null key.
            return sendEvent(event, null, topic, callback);
        }

    }

    @Override
    public Optional<R> sendEvent(final E event, final String key) {

        // The cast resolves a null that would otherwise match both the callback and the Topic
        // three-argument overloads.
        return sendEvent(event, key, (EventProducerCallback<R>) null);

    }

    @Override
    public Optional<R> sendEvent(final E event, final String key, final EventProducerCallback<R> callback) {

        final Topic topic = getTopic();
        return sendEvent(event, key, topic, callback);

    }

    @Override
    public Optional<R> sendEvent(final E event, final String key, final Topic topic) {

        return sendEvent(event, key, topic, null);

    }

    @Override
    public Optional<R> sendEvent(final E event, final String key, final Topic topic, final EventProducerCallback<R> callback) {

        // Any exception from topic creation or sending is logged and becomes an empty Optional, so
        // callers cannot tell a failure from a send that produced no result. If createTopic
        // throws, doSendEvent is never reached and the callback is not used.
        try {
            // This runs on every send, but after the first success for a topic it is only a set
            // lookup.
            createTopic(topic);
            return doSendEvent(event, key, topic, callback);

        } catch (final Exception e) {
            logger.error(String.format("Failed to send event on topic %s", topic), e);
            return Optional.empty();
        }

    }

    /**
     * This is the method that should be overridden by children to provide the common produce of an event to a stream. In addition to sending the message to the topic,
     * this method should take care to send the message and key to the topic or producer.
     * 
     * @param event
     *        The event to send to the stream/topic
     * @param key
     *        The key to use, if the stream/topic is keyed
     * @param topic
     *        The topic to send the event on
     * @param callback
     *        The callback to use when processing the event
     * @return An optional result of producing the event
     * @throws Exception
     *         If there is a problem that prevents the event from being produced.
     */
    protected abstract Optional<R> doSendEvent(final E event, final String key, final Topic topic, final EventProducerCallback<R> callback)
            throws Exception;

    /**
     * Defers to the doCreateTopic if the topic does not already exist.
     * 
     * @param topic
     *        The topic to create
     * @throws Exception
     *         If there is a problem that prevents the event from being produced.
     */
    protected void createTopic(final Topic topic) throws Exception {

        // Fast path with no locking for topics this instance has already created or confirmed.
        if (topicsMade.contains(topic)) {
            return; // Check our local set to see if we've verified that it has
        }

        /*
         * Let's make ABSOLUTELY sure that we don't attempt to create the topic too many times. We'll synchronize on something to only allow one topic to be made at a
         * time on this client, then we'll attempt to create the topic. Because other clients can produce/consumer this topic, we'll have to check if the topic exists as
         * well.
         * 
         * This all needs to be done in non-duplicable ways for the concurrent use-cases.
         */

        // Synchronize on a topics made set so we only allow topic creation
        // and checking to proceed one at a time.
        synchronized (topicsMade) {

            // See if another waiting thread already registered our topic
            if (topicsMade.contains(topic)) {
                // Second check under the lock, so threads that waited behind the creator return
                // without creating the topic again.
                return;
            }

            // Make sure we attempt topic creation
            try {
                // Any exception other than TopicExistsException leaves before the topic is
                // recorded, so the next send tries creation again.
                doCreateTopic(topic);
            } catch (final TopicExistsException e) {

                // An existing topic counts as success, since another client may have created it.
                logger.info(String.format("The topic '%s' already exists, no need to create it.", topic.name()));

            }

            // Before leaving the synchronized block let's indicate that this topic
            // has been made so waiting threads can get by their double-checks.
            topicsMade.add(topic);

        }

    }

    /**
     * Attempts to create the event stream/topic the implementation is for.
     * 
     * @param topic
     *        The topic to create
     * @throws Exception
     *         If there is a problem that prevents the event from being produced.
     */
    protected abstract void doCreateTopic(Topic topic) throws Exception;

}
