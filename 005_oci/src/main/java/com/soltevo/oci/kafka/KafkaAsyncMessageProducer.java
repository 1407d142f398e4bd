/*
 * Producer variant that does not block on the send.
 */
package com.soltevo.oci.kafka;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Hands the record to the producer and returns at once; the outcome reaches only the callback.
 */
public class KafkaAsyncMessageProducer<K, V> extends AbstractKafkaMessageProducer<K, V> {

  /**
   * Package-private, so instances are made only from this package.
   */
  KafkaAsyncMessageProducer(Map<String, Object> config) {
    super(config);
  }

  @Override
  protected Optional<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) throws KafkaException {
    try {
      getProducer().send(record, callback);
    } catch (org.apache.kafka.common.KafkaException e) {
      throw new KafkaException(String.format("Failed to send to topic %s", record.topic()), e);
    }
    // Always empty, since no metadata exists yet when send returns.
    return Optional.empty();
  }

}
