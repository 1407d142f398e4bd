/*
 * Lets a lambda or method reference consume records with their full coordinates without depending
 * on Kafka's record type.
 */
package com.soltevo.oci.kafka;

import java.util.Map;

/**
 * Receives each consumed record with its coordinates and its headers as strings.
 */
@FunctionalInterface
public interface KafkaExtendedMessageCallback<K, V> {

  void onMessage(String topic, int partition, long offset, long timestamp, K key, V value,
      Map<String, String> headers);

}
