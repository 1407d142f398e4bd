/*
 * Holds lag figures for one consumer group: an overall lag set through setLag, and a per-topic map
 * of TopicLag entries, each with its lag, size and per-partition detail from KafkaManager. Nothing
 * here computes totals; callers fill the mutable map returned by getTopics.
 */
package com.soltevo.oci.events.kafka;

import com.soltevo.oci.kafka.KafkaManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumerGroupLag {
  private String group;
  private long lag;
  /**
   * Set by the field initializer, so both constructors start with an empty map.
   */
  private Map<String, TopicLag> topics = new HashMap<>();

  public static class TopicLag {
    private long lag;
    private long size;
    private List<KafkaManager.PartitionLag> partitions;

    public TopicLag() {}

    public TopicLag(long lag,
        long size,
        List<KafkaManager.PartitionLag> partitions) {
      this.lag = lag;
      this.size = size;
      this.partitions = partitions;
    }

    public long getLag() {
      return lag;
    }

    public long getSize() {
      return size;
    }

    public List<KafkaManager.PartitionLag> getPartitions() {
      return partitions;
    }
  }

  public ConsumerGroupLag() {}

  public ConsumerGroupLag(String group) {
    this();
    this.group = group;
  }

  public String getGroup() {
    return group;
  }

  public Map<String, TopicLag> getTopics() {
    return topics;
  }

  public long getLag() {
    return lag;
  }

  public void setLag(long lag) {
    this.lag = lag;
  }
}
