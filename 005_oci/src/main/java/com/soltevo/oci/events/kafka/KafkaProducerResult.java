/*
 * Exposes the offset, timestamp, partition and topic of a sent Kafka record as a ProducerResult by
 * reading the wrapped RecordMetadata on each call.
 */
package com.soltevo.oci.events.kafka;

import com.soltevo.oci.events.ProducerResult;

import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaProducerResult
  implements ProducerResult {

  private RecordMetadata metadata;

  public KafkaProducerResult(
    RecordMetadata metadata
  ) {
    this.metadata = metadata;
  }

  public long getOffset() {
    return metadata.offset();
  }

  public long getTimestamp() {
    return metadata.timestamp();
  }

  /**
   * The int partition from the metadata is widened to long.
   */
  public long getPartition() {
    return metadata.partition();
  }

  public String getTopic() {
    return metadata.topic();
  }
}
