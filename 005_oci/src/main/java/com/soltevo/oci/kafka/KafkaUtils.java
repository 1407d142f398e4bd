/*
 * Factories for a topic manager, a blocking or asynchronous String producer, and a String
 * consumer. Each starts from a fresh map holding only the bootstrap servers. Defaults are then
 * added, and the caller's map is applied last. No two clients share a settings map.
 */
package com.soltevo.oci.kafka;

import com.soltevo.oci.properties.ContainerInjectedProperties;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Builds Kafka clients for the cluster named by the setting kafka.bootstrap.servers (environment
 * KAFKA_BOOTSTRAP_SERVERS). Settings the caller passes override the defaults given here.
 */
public class KafkaUtils {

  public static final String BOOTSTRAP_SERVERS_PROPERTY = "kafka.bootstrap.servers";
  public static final String DEFAULT_BOOTSTRAP_SERVERS = "127.0.0.1:9092";

  /**
   * Reads the bootstrap setting on every call, so a changed property takes effect for clients
   * built afterwards.
   */
  private static Map<String, Object> getBaseConfig() {
    Map<String, Object> config = new HashMap<>();
    config.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
        ContainerInjectedProperties.getString(BOOTSTRAP_SERVERS_PROPERTY, DEFAULT_BOOTSTRAP_SERVERS));
    return config;
  }

  private static Map<String, Object> getProducerConfig(Map<String, String> config) {
    Map<String, Object> producerConfig = getBaseConfig();
    producerConfig.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    producerConfig.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    // Applied after the defaults, so caller keys replace them. For example, {"acks":"all"} gives
    // bootstrap servers, both String serializers and acks=all.
    producerConfig.putAll(config);
    return producerConfig;
  }

  public static KafkaManager getKafkaManager() {
    // The manager gets the bootstrap servers and nothing else; it has no serializers and no caller
    // settings.
    return new KafkaManager(getBaseConfig());
  }

  public static KafkaMessageProducer<String, String> getKafkaProducer(Map<String, String> config) {
    return new KafkaMessageProducer<>(getProducerConfig(config));
  }

  public static KafkaAsyncMessageProducer<String, String> getKafkaAsyncProducer(Map<String, String> config) {
    return new KafkaAsyncMessageProducer<>(getProducerConfig(config));
  }

  /**
   * Consumers start from the earliest offset unless the caller sets auto.offset.reset.
   */
  public static KafkaMessageConsumer<String, String> getKafkaConsumer(Map<String, String> config) {
    Map<String, Object> consumerConfig = getBaseConfig();
    consumerConfig.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    consumerConfig.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    // Put before the caller's map, so a caller value for auto.offset.reset wins.
    consumerConfig.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    consumerConfig.putAll(config);
    return new KafkaMessageConsumer<>(consumerConfig);
  }

}
