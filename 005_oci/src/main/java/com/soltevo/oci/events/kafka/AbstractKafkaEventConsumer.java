/*
 * Base for Kafka-backed event consumers. startListening registers the instance with
 * EventFramework, makes sure the topic exists, then subscribes a shared callback that deserializes
 * each record's value with its headers and hands the event and key to processEvent. Topic creation
 * takes partition and replication counts from the Topic itself, then from container properties,
 * then from per-instance defaults. The consumer and the admin manager are built lazily on first
 * use, and shutdown closes both. Subclasses supply the group id, the consumer config and the
 * deserializer.
 */
package com.soltevo.oci.events.kafka;

import com.google.common.collect.Maps;
import com.soltevo.oci.events.Event;
import com.soltevo.oci.events.EventFramework;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.consumers.AbstractEventConsumer;
import com.soltevo.oci.kafka.KafkaException;
import com.soltevo.oci.kafka.KafkaExtendedMessageCallback;
import com.soltevo.oci.kafka.KafkaManager;
import com.soltevo.oci.kafka.KafkaMessageConsumer;
import com.soltevo.oci.kafka.KafkaUtils;
import com.soltevo.oci.properties.ContainerInjectedProperties;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public abstract class AbstractKafkaEventConsumer<E extends Event>
  extends AbstractEventConsumer<E> {
  private static final transient Logger logger =
      LoggerFactory.getLogger(AbstractKafkaEventConsumer.class);

  /**
   * Built lazily by getKafkaConsumer; shutdown closes it only if it was ever created.
   */
  private volatile KafkaMessageConsumer<String, String> kafkaConsumer;

  private volatile KafkaManager kafkaManager;

  /**
   * Fallback used only when neither the Topic nor a container property gives a count; change it
   * with the setter before the topic is created.
   */
  private int defaultPartitions = 20;

  private short defaultReplication = 2;

  protected abstract String getConsumerGroupId();

  @Deprecated
  protected abstract E deserializeEvent(String event) throws Exception;

  /**
   * Header-aware hook called for every record. By default it ignores headers and delegates to the
   * single-argument form, which JSON subclasses override to pick a format.
   */
  protected E deserializeEvent(String event, Map<String, String> headers)
    throws Exception {
    return deserializeEvent(event);
  }

  private KafkaExtendedMessageCallback<String, String> messageConsumer =
      (topic, partitions, offset, timestamp, key, value, headers) -> {
            // Any exception from deserializing or processing is logged with the record key and
            // swallowed, so one bad record does not stop the listener; the record is not retried
            // here.
            try {
              E event = deserializeEvent(value, headers);
              processEvent(event, key);

            } catch (Exception e) {
              logger.error(
                  String.format("Failed to process event with key %s", key), e);
            }
          };

  @Override
  public void startListening() throws Exception {
    EventFramework.trackInstance(this);
    KafkaMessageConsumer<String, String> kafkaConsumer = getKafkaConsumer();

    // The topic is created before subscribing, so the listener never starts against a missing
    // topic. After a successful creation, later calls on this instance skip doCreateTopic.
    createTopic(getTopic());
    // Group-based form: the listener joins the group returned by getConsumerGroupId.
    kafkaConsumer.listen(getTopic().name(), getConsumerGroupId(),
        messageConsumer);
  }

  /**
   * Same sequence as startListening, but reads only the listed partitions and passes no consumer
   * group id.
   */
  public void startListening(List<Integer> partitions) throws Exception {
    EventFramework.trackInstance(this);

    KafkaMessageConsumer<String, String> kafkaConsumer = getKafkaConsumer();

    createTopic(getTopic());
    kafkaConsumer.listen(getTopic().name(), partitions, messageConsumer);
  }

  protected Map<String, String> getTopicConfig() {
    return Maps.newHashMap();
  }

  @Override
  protected void doCreateTopic(Topic topic) throws Exception {
    // Counts are resolved on each call. A NumberFormatException raised while resolving them is
    // rethrown as KafkaException naming the topic.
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

  // default 20 partitions
  protected void setDefaultPartitions(int defaultPartitions) {
    this.defaultPartitions = defaultPartitions;
  }

  // default 2 replications
  protected void setDefaultReplication(short defaultReplication) {
    this.defaultReplication = defaultReplication;
  }

  /**
   * getPartitions returns the topic's own partition count if set, otherwise
   * the property <TOPIC_NAME>_TOPIC_PARTITIONS (if set) or the default
   * partition number
   */
  public int getPartitions(Topic topic) {
    int partitions;
    // A positive count on the Topic wins. Example: a topic named orders with no count set looks up
    // ORDERS_TOPIC_PARTITIONS; if that property is absent, the string "20" from defaultPartitions
    // is the fallback, giving 20.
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
      // The property is read as an Integer and narrowed to short to match the replication argument
      // of createTopic. With no property and no setter call, the result is 2.
      replication = ContainerInjectedProperties.getInteger(propertyKey,
          String.valueOf(defaultReplication)).shortValue();

    }
    return replication;
  }

  /**
   * Lazy, double-checked creation guarded by this instance's lock; the volatile field makes the
   * manager visible to other threads.
   */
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

  private KafkaMessageConsumer<String, String> getKafkaConsumer() {
    if (kafkaConsumer == null) {
      synchronized (this) {
        if (kafkaConsumer == null) {
          kafkaConsumer = KafkaUtils.getKafkaConsumer(getKafkaConsumerConfig());
        }
      }
    }
    return kafkaConsumer;
  }

  protected abstract Map<String, String> getKafkaConsumerConfig();

  @Override
  public void shutdown() {
    // Each close is attempted on its own, and a failure is logged rather than thrown, so the
    // manager is still closed after a failed consumer close.
    if (kafkaConsumer != null) {
      try {
        kafkaConsumer.close();
      } catch (Exception e) {
        logger.warn("Failed to shutdown the kafka consumer", e);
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
