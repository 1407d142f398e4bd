/*
 * Immutable pairing of a series with a flag. The map is stored as passed and not copied, so later
 * changes the caller makes to it show through getDataPoints.
 */
package com.soltevo.oci.common.data;

import java.util.SortedMap;

/**
 * A time series as returned by the down-sampling, and whether it was down-sampled.
 */
public class DownsampledResults {

    /**
     * False when the input came back unchanged, as for a series that is already short enough.
     */
    private final boolean downsampled;
    private final SortedMap<Long, Double> dataPoints;

    public DownsampledResults(boolean downsampled, SortedMap<Long, Double> dataPoints) {
        this.downsampled = downsampled;
        this.dataPoints = dataPoints;
    }

    public boolean isDownsampled() {
        return downsampled;
    }

    public SortedMap<Long, Double> getDataPoints() {
        return dataPoints;
    }
}
