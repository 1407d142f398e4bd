/*
 * Gives event consumers a create-once step for Kafka topics. createTopic records each topic it has
 * handled in a concurrent set so later calls skip the broker, while subclasses do the actual
 * creation in doCreateTopic.
 */
package com.soltevo.oci.events.consumers;

import com.google.common.collect.Sets;
import com.soltevo.oci.events.Event;
import com.soltevo.oci.events.EventConsumer;
import com.soltevo.oci.events.Topic;

import java.util.Set;

import org.apache.kafka.common.errors.TopicExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public abstract class AbstractEventConsumer<E extends Event>
  implements EventConsumer<E> {

  private static final transient Logger logger =
      LoggerFactory.getLogger(AbstractEventConsumer.class);

  private Set<Topic> topicsMade = Sets.newConcurrentHashSet();

  protected void createTopic(Topic topic) throws Exception {
    // The unlocked check keeps the already-created path free of locking. The second check inside
    // the lock stops two threads that both missed the set from creating the same topic twice.
    if (!topicsMade.contains(topic)) {
      synchronized (topicsMade) {
        if (!topicsMade.contains(topic)) {
          try {
            doCreateTopic(topic);
          } catch (TopicExistsException e) {
            logger.info(String.format(
                "The topic '%s' already exists, no need to create it.",
                topic.name()));
          }
          // Reached after success or after TopicExistsException. Any other exception propagates
          // and leaves the topic unrecorded, so the next call tries again.
          topicsMade.add(topic);
        }
      }
    }
  }

  protected abstract void doCreateTopic(Topic topic) throws Exception;

}
