/*
 * An immutable, serializable holder of aggregation settings: the aggregate and interval used when
 * normalizing values over time, the aggregate used when grouping, and the aggregate used for
 * sorting. All four values are fixed in the constructor and are only read afterwards.
 */
package com.soltevo.oci.metadata.interfaces.data;

import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.io.Serializable;

public class AggregationInfo implements Serializable {
    private final AggregateType timeNormalizationAggregate;
    /**
     * The interval is stored as given, with no range check here.
     */
    private final int timeNormalizationInterval;
    private final AggregateType groupByAggregate;
    private final AggregateType sortAggregate;

    public AggregationInfo(AggregateType timeNormalizationAggregate, int timeNormalizationInterval, AggregateType groupByAggregate, AggregateType sortAggregate) {
        this.timeNormalizationAggregate = timeNormalizationAggregate;
        this.timeNormalizationInterval = timeNormalizationInterval;
        this.groupByAggregate = groupByAggregate;
        this.sortAggregate = sortAggregate;
    }

    public AggregateType getTimeNormalizationAggregate() {
        return timeNormalizationAggregate;
    }

    public AggregateType getGroupByAggregate() {
        return groupByAggregate;
    }

    public AggregateType getSortAggregate() {
        return sortAggregate;
    }

    public int getTimeNormalizationInterval() {
        return timeNormalizationInterval;
    }
}
