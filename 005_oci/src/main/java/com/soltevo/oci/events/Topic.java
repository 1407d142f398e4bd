/*
 * Named topic constants built on EnumClass, with optional partition and replication counts. The
 * predefined topics use the name-only constructor, which leaves both counts at zero. The
 * three-argument constructor or the setters supply real values.
 */
package com.soltevo.oci.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.soltevo.ci.serialization.EnumClass;

public class Topic extends EnumClass {
    /**
     * These constants are shared mutable instances, so calling a setter on one changes it for
     * every user.
     */
    public static final Topic CACHE_EXTENDED_DATA = new Topic("cache_extended_data_readthrough");
    public static final Topic POLICY_VIOLATIONS = new Topic("policy_violations");
    public static final Topic ODATA = new Topic("odata_event");
    public static final Topic AUDIT = new Topic("audit");
    public static final Topic SEARCH_METADATA_REGISTRY = new Topic("search_metadata_registry_readthrough");
    public static final Topic INDEXER = new Topic("indexer_event");

    /**
     * Zero means unset. Nothing in this class falls back to the TopicConfig defaults.
     */
    private int partitions;
    private short replication;

    @JsonCreator
    public Topic(String name) {
        super(name);
    }

    @JsonCreator
    public Topic(String name, int partitions, short replication) {
        super(name);
        this.partitions = partitions;
        this.replication = replication;
    }

    public int getPartitions() {
        return partitions;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }

    public short getReplication() {
        return replication;
    }

    public void setReplication(short replication) {
        this.replication = replication;
    }
}
