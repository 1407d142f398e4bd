/*
 * Checked wrapper that always keeps the underlying cause.
 */
package com.soltevo.oci.kafka;

/**
 * Failure talking to the Kafka cluster.
 */
public class KafkaException extends Exception {

  public KafkaException(String message, Throwable cause) {
    super(message, cause);
  }

}
