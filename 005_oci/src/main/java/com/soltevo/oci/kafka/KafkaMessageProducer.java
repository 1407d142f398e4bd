/*
 * Sends one record and blocks until the send completes, returning the broker's metadata. Any send
 * failure is reported as the checked com.soltevo.oci.kafka.KafkaException carrying the underlying
 * cause.
 */
package com.soltevo.oci.kafka;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Waits until the broker has the record and returns its metadata.
 */
public class KafkaMessageProducer<K, V> extends AbstractKafkaMessageProducer<K, V> {

  KafkaMessageProducer(Map<String, Object> config) {
    super(config);
  }

  @Override
  protected Optional<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) throws KafkaException {
    try {
      // get() turns the asynchronous send into a blocking one. The callback is still handed to the
      // Kafka producer, so it also runs when the send completes.
      return Optional.of(getProducer().send(record, callback).get());
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller. Only the wait is abandoned; the record may
      // still be delivered.
      Thread.currentThread().interrupt();
      throw new KafkaException(String.format("Interrupted sending to topic %s", record.topic()), e);
    } catch (ExecutionException | org.apache.kafka.common.KafkaException e) {
      // An ExecutionException only wraps the real failure, such as RecordTooLargeException, so its
      // cause is passed on. Kafka's own unchecked exceptions are passed on as they are.
      throw new KafkaException(String.format("Failed to send to topic %s", record.topic()),
          e instanceof ExecutionException ? e.getCause() : e);
    }
  }

}
