/*
 * Sends events to Kafka without waiting for the broker. The event is serialized and handed to a
 * lazily built async message producer, and the outcome reaches only the caller's callback, wrapped
 * as a KafkaProducerResult. Because getKafkaProducer is overridden, the parent's send path uses
 * this async producer. shutdown closes this producer before the parent closes the rest.
 */
package com.soltevo.oci.events.kafka;

import com.google.common.collect.Maps;
import com.soltevo.oci.events.Event;
import com.soltevo.oci.events.EventProducerCallback;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.kafka.AbstractKafkaMessageProducer;
import com.soltevo.oci.kafka.KafkaAsyncMessageProducer;
import com.soltevo.oci.kafka.KafkaUtils;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKafkaAsyncEventProducer<E extends Event>
  extends AbstractKafkaEventProducer<E> {
  private static final transient Logger logger =
      LoggerFactory.getLogger(AbstractKafkaAsyncEventProducer.class);

  /**
   * Created on first use by getKafkaProducer; volatile so the double-checked creation publishes a
   * fully built producer to other threads.
   */
  private volatile KafkaAsyncMessageProducer<String, String> kafkaProducer;

  public AbstractKafkaAsyncEventProducer() {}

  @Override
  @Deprecated
  protected Optional<KafkaProducerResult> doSendEvent(
    E event,
    String key,
    Topic topic,
    EventProducerCallback<KafkaProducerResult> callback
  ) throws Exception {
    // A fresh mutable map is passed because serializeEvent implementations may add headers to it.
    return doSendEvent(event, key, topic, callback, Maps.newHashMap());
  }

  @Override
  protected Optional<KafkaProducerResult> doSendEvent(
    E event,
    String key,
    Topic topic,
    EventProducerCallback<KafkaProducerResult> callback,
    Map<String, String> headers
  ) throws Exception {
    // the send does not block; the result is only delivered to the callback
    String eventString = serializeEvent(event, headers);

    getKafkaProducer().send(topic.name(), key, eventString,
        (result, e) -> {
          // With a null callback the send outcome is simply dropped.
          if (callback != null) {
            callback.call(new KafkaProducerResult(result), e);
          }
        },
        headers);

    // Always empty because nothing synchronous is returned here, so callers must rely on the
    // callback for the offset and partition.
    return Optional.empty();
  }

  @Override
  protected AbstractKafkaMessageProducer<String, String> getKafkaProducer() {
    if (kafkaProducer == null) {
      synchronized (this) {
        if (kafkaProducer == null) {
          kafkaProducer =
              KafkaUtils.getKafkaAsyncProducer(getKafkaProducerConfig());
        }
      }
    }
    return kafkaProducer;
  }

  @Override
  public void shutdown() {
    if (kafkaProducer != null) {
      try {
        kafkaProducer.close();
      } catch (Exception e) {
        logger.warn("Failed to shutdown the kafka producer", e);
      }
    }

    // The parent then closes its own producer field, if set, and the Kafka manager.
    super.shutdown();
  }
}
