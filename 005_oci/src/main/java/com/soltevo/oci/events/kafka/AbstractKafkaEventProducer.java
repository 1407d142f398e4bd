/*
 * Base for producers that publish events to Kafka as strings. doSendEvent serializes the event
 * with its headers and sends it through a lazily built message producer under the topic's name.
 * Any metadata returned directly, and every callback outcome, is wrapped in KafkaProducerResult.
 * Topic creation mirrors the consumer side: partitions and replication come from the Topic, then
 * from container properties named after the topic, then from defaults. Building the producer also
 * registers this instance with EventFramework, and shutdown closes the producer and the admin
 * manager.
 */
package com.soltevo.oci.events.kafka;

import com.google.common.collect.Maps;
import com.soltevo.oci.events.Event;
import com.soltevo.oci.events.EventFramework;
import com.soltevo.oci.events.EventProducerCallback;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.producers.AbstractEventProducer;
import com.soltevo.oci.kafka.AbstractKafkaMessageProducer;
import com.soltevo.oci.kafka.KafkaException;
import com.soltevo.oci.kafka.KafkaManager;
import com.soltevo.oci.kafka.KafkaMessageProducer;
import com.soltevo.oci.kafka.KafkaUtils;
import com.soltevo.oci.properties.ContainerInjectedProperties;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public abstract class AbstractKafkaEventProducer<E extends Event>
  extends AbstractEventProducer<E, KafkaProducerResult> {
  private static final transient Logger logger =
      LoggerFactory.getLogger(AbstractKafkaEventProducer.class);

  /**
   * Used only when the Topic and the matching container property give no value.
   */
  private int defaultPartitions = 20;

  private short defaultReplication = 2;

  private volatile KafkaMessageProducer<String, String> kafkaProducer;

  private volatile KafkaManager kafkaManager;

  // default 20 partitions
  protected void setDefaultPartitions(int defaultPartitions) {
    this.defaultPartitions = defaultPartitions;
  }

  // default 2 replications
  protected void setDefaultReplication(short defaultReplication) {
    this.defaultReplication = defaultReplication;
  }

  protected boolean isCompactTopic() {
    return false;
  }

  @Override
  @Deprecated
  protected Optional<KafkaProducerResult> doSendEvent(
    E event,
    String key,
    Topic topic,
    EventProducerCallback<KafkaProducerResult> callback
  ) throws Exception {
    // Deprecated entry point. It supplies an empty mutable header map so serializeEvent can add
    // headers such as the JSON style marker.
    return doSendEvent(event, key, topic, callback, Maps.newHashMap());
  }

  protected Optional<KafkaProducerResult> doSendEvent(
    E event,
    String key,
    Topic topic,
    EventProducerCallback<KafkaProducerResult> callback,
    Map<String, String> headers
  ) throws Exception {
    String eventString = null;
    // A null event is sent with a null value instead of being serialized, and the key is still
    // passed along.
    if (event != null) {
      eventString = serializeEvent(event, headers);
    }
    // The callback receives whatever the underlying producer reports. The returned Optional holds
    // metadata only when send returns it directly.
    Optional<RecordMetadata> optionalResult = getKafkaProducer()
        .send(topic.name(), key, eventString,
            (result, e) -> {
              if (callback != null) {
                callback.call(new KafkaProducerResult(result), e);
              }
            },
            headers);
    if (optionalResult.isPresent()) {
      return Optional.of(new KafkaProducerResult(optionalResult.get()));
    } else {
      return Optional.empty();
    }
  }

  @Deprecated
  protected abstract String serializeEvent(E event) throws Exception;

  /**
   * Header-aware hook used by doSendEvent. By default it ignores headers and calls the deprecated
   * single-argument form.
   */
  protected String serializeEvent(E event, Map<String, String> headers)
    throws Exception {
    return serializeEvent(event);
  }

  protected abstract Map<String, String> getTopicConfig();

  @Override
  protected void doCreateTopic(Topic topic) throws Exception {
    // A NumberFormatException raised while resolving the counts is rethrown as KafkaException
    // naming the topic.
    try {
      int partitions = getPartitions(topic);
      short replication = getReplicationFactor(topic);
      Map<String, String> topicConfig = getTopicConfig();

      getKafkaManager().createTopic(topic.name(), partitions, replication,
          topicConfig);
    } catch (NumberFormatException e) {
      throw new KafkaException(
          String.format("Failed to create topic %s", topic), e);
    }

  }

  /**
   * getPartitions returns the topic's own partition count if set, otherwise
   * the property <TOPIC_NAME>_TOPIC_PARTITIONS (if set) or the default
   * partition number
   */
  public int getPartitions(Topic topic) {
    int partitions;
    // A positive count on the Topic wins. Example: for a topic named events with none set,
    // EVENTS_TOPIC_PARTITIONS is looked up; if it is absent, defaultPartitions is used, which is
    // 20 unless the setter changed it.
    if (topic.getPartitions() > 0) {
      partitions = topic.getPartitions();
    } else {
      String propertyKey =
          String.format("%s%s", topic.name().toUpperCase(),
              "_TOPIC_PARTITIONS");
      partitions = ContainerInjectedProperties.getInteger(propertyKey,
          String.valueOf(defaultPartitions));
    }
    return partitions;
  }

  /**
   * getReplicationFactor returns the topic's own replication factor if set,
   * otherwise the property <TOPIC_NAME>_TOPIC_REPLICATION (if set) or the
   * default replication factor
   */
  public short getReplicationFactor(Topic topic) {
    short replication;
    if (topic.getReplication() > 0) {
      replication = topic.getReplication();
    } else {
      String propertyKey =
          String.format("%s%s", topic.name().toUpperCase(),
              "_TOPIC_REPLICATION");
      // Narrowed to short to match the replication argument of createTopic. With no property and
      // no setter call, the result is 2.
      replication = ContainerInjectedProperties.getInteger(propertyKey,
          String.valueOf(defaultReplication)).shortValue();

    }
    return replication;
  }

  /**
   * Double-checked lazy creation that subclasses may override to supply another producer, as the
   * async variant does. trackInstance runs only in the branch that builds the producer, so
   * registration happens once, on the first send.
   */
  @SuppressWarnings("unchecked")
  protected AbstractKafkaMessageProducer<String, String> getKafkaProducer() {
    if (kafkaProducer == null) {
      synchronized (this) {
        if (kafkaProducer == null) {
          kafkaProducer = KafkaUtils.getKafkaProducer(getKafkaProducerConfig());
          EventFramework.trackInstance(this);
        }
      }
    }
    return kafkaProducer;
  }

  private KafkaManager getKafkaManager() {
    if (kafkaManager == null) {
      synchronized (this) {
        if (kafkaManager == null) {
          kafkaManager = KafkaUtils.getKafkaManager();
        }
      }
    }
    return kafkaManager;
  }

  protected abstract Map<String, String> getKafkaProducerConfig();

  @Override
  public void shutdown() {
    // The closes are independent: a failing producer close is logged and does not prevent closing
    // the manager.
    if (kafkaProducer != null) {
      try {
        kafkaProducer.close();
      } catch (Exception e) {
        logger.warn("Failed to shutdown the kafka producer", e);
      }
    }

    if (kafkaManager != null) {
      try {
        kafkaManager.close();
      } catch (Exception e) {
        logger.warn("Failed to shutdown the kafka manager", e);
      }
    }
  }
}
