/*
 * Default counts of 20 partitions and 2 replicas, plus name suffixes for topic partition and
 * replication settings.
 */
package com.soltevo.oci.events;

public class TopicConfig {

    public static final String PARTITIONS_SUFFIX = "_TOPIC_PARTITIONS";
    public static final String REPLICATION_SUFFIX = "_TOPIC_REPLICATION";

    public static final int DEFAULT_PARTITIONS = 20;
    public static final short DEFAULT_REPLICATION = 2;
}
