/*
 * Wraps one Kafka Admin client built from a config map. createTopic blocks on the cluster's answer
 * for up to 30 seconds, and close releases the client.
 */
package com.soltevo.oci.kafka;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;

/**
 * Topic administration on the Kafka cluster.
 */
public class KafkaManager {

  private static final long TIMEOUT_SECONDS = 30;

  private final Admin admin;

  KafkaManager(Map<String, Object> config) {
    this.admin = Admin.create(config);
  }

  /**
   * An existing topic is reported as TopicExistsException; any other failure as KafkaException.
   */
  public void createTopic(String name, int partitions, short replication, Map<String, String> config)
    throws KafkaException {
    // The config map becomes the topic-level settings of the new topic.
    NewTopic topic = new NewTopic(name, partitions, replication).configs(config);
    try {
      // all() completes once the one requested topic is created; get turns a failure into an
      // ExecutionException and a slow cluster into a TimeoutException.
      admin.createTopics(Collections.singleton(topic)).all().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof TopicExistsException) {
        // TopicExistsException is unchecked, so it passes out without being declared, and callers
        // can catch it apart from other failures.
        throw (TopicExistsException) e.getCause();
      }
      throw new KafkaException(String.format("Failed to create topic %s", name), e.getCause());
    } catch (Exception e) {
      throw new KafkaException(String.format("Failed to create topic %s", name), e);
    }
  }

  public void close() {
    admin.close();
  }

  /**
   * Lag of one partition of a consumer group.
   */
  public static class PartitionLag {
  }

}
