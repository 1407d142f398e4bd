/*
 * Template for Kafka producers: the two public send overloads build a ProducerRecord and pass it
 * to the abstract send, where a subclass decides whether to wait for the result. One
 * KafkaProducer, created from the given configuration, lives as long as this object and is
 * released by close.
 */
package com.soltevo.oci.kafka;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Sends records through one Kafka producer; subclasses decide whether a send waits for the
 * broker.
 */
public abstract class AbstractKafkaMessageProducer<K, V> {

  /**
   * Shared by all sends; KafkaProducer is thread-safe, so one instance serves concurrent callers.
   */
  private final KafkaProducer<K, V> producer;

  protected AbstractKafkaMessageProducer(Map<String, Object> config) {
    this.producer = new KafkaProducer<>(config);
  }

  protected KafkaProducer<K, V> getProducer() {
    return producer;
  }

  /**
   * Sends to a partition chosen from the key; the headers travel as UTF-8 record headers.
   */
  public Optional<RecordMetadata> send(String topic, K key, V value, Callback callback, Map<String, String> headers)
    throws KafkaException {
    ProducerRecord<K, V> record = new ProducerRecord<>(topic, key, value);
    if (headers != null) {
      // A null header value stays null rather than becoming an empty byte array.
      headers.forEach((name, headerValue) -> record.headers().add(name,
          headerValue == null ? null : headerValue.getBytes(StandardCharsets.UTF_8)));
    }
    return send(record, callback);
  }

  /**
   * Sends to the given partition, or to one chosen from the key when partition is null.
   */
  public Optional<RecordMetadata> send(String topic, K key, V value, Integer partition, Callback callback)
    throws KafkaException {
    // This constructor takes topic, partition, key and value in that order, unlike this method's
    // own argument order.
    return send(new ProducerRecord<>(topic, partition, key, value), callback);
  }

  /**
   * Returns an Optional so a subclass that does not wait can return empty.
   */
  protected abstract Optional<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback)
    throws KafkaException;

  public void close() {
    // Closing waits for buffered records to be sent, and no send may follow it.
    producer.close();
  }

}
