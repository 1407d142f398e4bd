package com.soltevo.oci.common.timeseries;

import com.soltevo.oci.common.data.DownsampledResults;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Downsamples a time series by largest-triangle-three-buckets, with null runs kept as single null
 * markers so gaps survive.
 */
public class DownSampleProcessor {

    /**
     * Returns the input unchanged, flagged false, when no downsampling is needed. A positive
     * noOfBuckets must be at least 3 only when the series is longer than it.
     */
    public static DownsampledResults downSample(SortedMap<Long, Double> dataPoints, int noOfBuckets, boolean shouldNormalize) {
        if (noOfBuckets <= 0 || dataPoints.size() <= noOfBuckets) {
            return new DownsampledResults(false, dataPoints);
        }

        validate(noOfBuckets);

        SortedMap<Long, Double> downSampledResults = new TreeMap<>();

        // Ascending, because keySet of a SortedMap is ordered, so positions here match the index
        // arguments used below.
        Long[] orderedDataPointTimestamps = dataPoints.keySet().toArray(new Long[0]);
        int firstNonNullDataPointIdx = getFirstNonNullDataPointIdx(dataPoints);

        // All points are empty/null. Return just first point
        if (firstNonNullDataPointIdx < 0) {
            // Every value is null or NaN: the result is only the first timestamp, marked null.
            downSampledResults.put(orderedDataPointTimestamps[0], null); // first point
            return new DownsampledResults(true, downSampledResults);
        }

        /* Get the last non-null data point index */
        Long firstNonNullDataPointTimestamp = orderedDataPointTimestamps[firstNonNullDataPointIdx];
        int lastNonNullDataPointIdx =
                getLastNonNullDataPointIdx(dataPoints, orderedDataPointTimestamps, firstNonNullDataPointTimestamp);

        // Only has 1 valid data point. Ignore the rest
        if (lastNonNullDataPointIdx < 0) {
            // Only one valid point: keep it and a leading null if nulls precede it. No trailing
            // null is added in this branch.
            downSampledResults.put(firstNonNullDataPointTimestamp, dataPoints.get(firstNonNullDataPointTimestamp));
            insertFirstEmptyBucketIfNeeded(downSampledResults, dataPoints, firstNonNullDataPointIdx, shouldNormalize);
            return new DownsampledResults(true, downSampledResults);
        }

        // Inclusive count, e.g. first index 2 and last index 7 give 6 points.
        int numberOfDataPointsToDownsample = lastNonNullDataPointIdx + 1 - firstNonNullDataPointIdx;
        // Number of buckets is at least the number of valid countable points
        // Just ignore leading and trailing null points
        if (numberOfDataPointsToDownsample <= noOfBuckets) {
            Long lastTimestamp = orderedDataPointTimestamps[lastNonNullDataPointIdx];
            SortedMap<Long, Double> dataPointsToReturn = new TreeMap<>();
            // subMap excludes its upper bound, so the last non-null point is put separately on the
            // next line.
            dataPointsToReturn.putAll(dataPoints
                    .subMap(orderedDataPointTimestamps[firstNonNullDataPointIdx], lastTimestamp));
            dataPointsToReturn.put(lastTimestamp, dataPoints.get(lastTimestamp));

            // Add empty points surrounding data points
            insertFirstEmptyBucketIfNeeded(dataPointsToReturn, dataPoints, firstNonNullDataPointIdx, shouldNormalize);
            insertLastEmptyBucketIfNeeded(dataPointsToReturn, dataPoints, lastNonNullDataPointIdx, shouldNormalize);
            return new DownsampledResults(true, dataPointsToReturn);
        }

        /* Distribute all dataPoints (all lists in order) into the buckets */
        // Following map stores the empty/null timestamps arranged by the buckets, so they can be looked up per bucket
        // while calculating the max triangle among the buckets later.
        SortedMap<Long, SortedSet<Long>> nullTimestampsByBuckets = new TreeMap<>();
        SortedMap<Long, SortedMap<Long, Double>> dataPointsByBuckets = new TreeMap<>();

        /*
         * The first and the last non-null points each get a bucket of their own. The points between them are
         * spread over the remaining noOfBuckets - 2 inner buckets.
         */
        distributePointsByTimeInterval(dataPoints, noOfBuckets, dataPointsByBuckets, nullTimestampsByBuckets,
                orderedDataPointTimestamps, firstNonNullDataPointIdx, lastNonNullDataPointIdx);


        /*
         * CALCULATE THE DOWN-SAMPLED POINTS TO FLATTEN THE TIMESERIES
         */
        Long[] orderedBucketTimestamps = dataPointsByBuckets.keySet().toArray(new Long[0]);

        // The first and last buckets always hold one non-null point each, so firstKey and lastKey
        // in runAlgorithm are defined.
        runAlgorithm(downSampledResults, dataPointsByBuckets, nullTimestampsByBuckets, orderedBucketTimestamps, shouldNormalize);
        // Add empty points surrounding the downsampled points
        insertFirstEmptyBucketIfNeeded(downSampledResults, dataPoints, firstNonNullDataPointIdx, shouldNormalize);
        // Called after the main points are in, because normalized placement reads firstKey or
        // lastKey of the result, which throws on an empty map.
        insertLastEmptyBucketIfNeeded(downSampledResults, dataPoints, lastNonNullDataPointIdx, shouldNormalize);
        return new DownsampledResults(true, downSampledResults);
    }

    /**
     * For the 1st bucket and last bucket, choose the first point for representing the bucket. The middle buckets
     * have a dual list - normal value and empty/null timestamps. The normal value are inserted into report. Then only the timestamp
     * next to the chosen normal value timestamp is used based on its position relative to the chosen normal value. For instance, if
     * a null timestamp appears after the chosen normal value timestamp, a null is inserted at (bucket timestamp + 1) when normalizing.
     * Just the best available point in the bucket is picked, no values are interpolated.
     *
     */
    private static void runAlgorithm(SortedMap<Long, Double> downsampledResults, SortedMap<Long, SortedMap<Long, Double>> dataPointsByBuckets,
                                     Map<Long, SortedSet<Long>> nullTimestampsByBuckets, Long[] orderedBucketTimestamps, boolean shouldNormalize) {
        /*
         * First place non-null and valid countable points
         * Set cached bucketPoint as the 1st and last that were chosen
         **/
        SortedMap<Long, Double> firstBucket = dataPointsByBuckets.get(dataPointsByBuckets.firstKey());
        // The left anchor starts as the first non-null point and moves to each chosen point.
        Point<Long, Double> previousBucketPoint = new Point<>(firstBucket.firstKey(), firstBucket.get(firstBucket.firstKey()));
        // When normalizing, points are keyed by bucket start timestamps instead of their own
        // timestamps.
        downsampledResults.put(shouldNormalize ? dataPointsByBuckets.firstKey() : previousBucketPoint.getX(), previousBucketPoint.getY());

        SortedMap<Long, Double> lastBucket = dataPointsByBuckets.get(dataPointsByBuckets.lastKey());
        downsampledResults.put(shouldNormalize ? dataPointsByBuckets.lastKey() : lastBucket.firstKey(), lastBucket.get(lastBucket.firstKey()));

        // The first and last buckets are already placed; only inner buckets are picked here.
        for (int bucketIdx = 1; bucketIdx < dataPointsByBuckets.size() - 1; bucketIdx++) {
            Long currentBucketTimestamp = orderedBucketTimestamps[bucketIdx];
            SortedMap<Long, Double> currentBucket = dataPointsByBuckets.get(currentBucketTimestamp);
            SortedSet<Long> currentBucketEmptyTimestamps = nullTimestampsByBuckets.get(currentBucketTimestamp);

            if (currentBucket.isEmpty()) {
                if (!currentBucketEmptyTimestamps.isEmpty()) {
                    // A bucket holding only nulls contributes one null marker, not one per null.
                    Long pointX = shouldNormalize ? currentBucketTimestamp : currentBucketEmptyTimestamps.first();
                    downsampledResults.put(pointX, null);// just 1
                }
                continue;
            }

            /* Find next non-empty bucket. Use it to get the average representative data point for next non-empty bucket */
            int nextBucketIdx = getNextNonEmptyBucketIdx(dataPointsByBuckets, orderedBucketTimestamps, bucketIdx,
                    dataPointsByBuckets.size() - 1);
            // The last bucket always holds the last non-null point, so the search stops there at
            // the latest.
            if (nextBucketIdx == -1) {
                throw new RuntimeException("Not able to find the next empty bucket to calculate average for downsampling");
            }
            Point<Double, Double> nextBucketPoint = getAvgDataPoint(dataPointsByBuckets.get(orderedBucketTimestamps[nextBucketIdx]));
            Point<Long, Double> bestPoint = findBestPointInBucket(previousBucketPoint, currentBucket, nextBucketPoint);

            // A NaN average in the next bucket makes every area NaN, so nothing is chosen. The
            // bucket is skipped and the previous anchor is kept.
            if (bestPoint == null || Double.isNaN(bestPoint.getY())) {
                continue;
            }

            Long bestPointX = shouldNormalize ? currentBucketTimestamp : bestPoint.getX();
            downsampledResults.put(bestPointX, bestPoint.getY());

            /*
             * If the best point position is before the empty values insert null point after it. Else just use the empty timestamp
             * Place the null on the edge of the empty value
             * Thus effectively only 1 null will be inserted on the edge of the nulls.
             */
            insertNullsBasedOnBestPointsPosition(downsampledResults, currentBucketTimestamp, currentBucketEmptyTimestamps, bestPoint, shouldNormalize);

            // The chosen point, not the bucket average, anchors the next triangle.
            previousBucketPoint = bestPoint;
        }
    }

    /**
     * Find the point within the bucket with max area of the triangle formed by it and the two given points (one on left, one on right)
     *
     * @return null when none found
     */
    private static Point<Long, Double> findBestPointInBucket(Point<Long, Double> previousBucketPoint, SortedMap<Long, Double> currentBucket,
                                                             Point<Double, Double> nextBucketPoint) {

        // Starting below zero lets a zero-area (collinear) point still be chosen. NaN areas never
        // win because comparisons with NaN are false.
        double maxAreaOfTriangle = -1;
        Point<Long, Double> bestPoint = null;

        for (Map.Entry<Long, Double> timestampToValue : currentBucket.entrySet()) {

            Point<Long, Double> presentBucketPoint = new Point<>(timestampToValue.getKey(), timestampToValue.getValue());
            double areaOfTriangle = calculateAreaOfTriangle(previousBucketPoint, nextBucketPoint, presentBucketPoint);

            if (areaOfTriangle > maxAreaOfTriangle) {
                maxAreaOfTriangle = areaOfTriangle;
                bestPoint = presentBucketPoint;
            }
        }
        return bestPoint;
    }

    /**
     * Uses the formula A = |xA(yB - yC) + xB(yC - yA) + xC(yA - yB)| / 2
     */
    private static double calculateAreaOfTriangle(Point<Long, Double> p1, Point<Double, Double> p2, Point<Long, Double> p3) {
        long xA = p1.getX();
        double yA = p1.getY();
        long xB = p3.getX();
        double yB = p3.getY();
        double xC = p2.getX();
        double yC = p2.getY();

        // Shoelace formula in double. xA * yB promotes the long timestamp to double.
        return Math.abs(xA * yB + xB * yC + xC * yA - (xB * yA + xC * yB + xA * yC)) / 2;
    }

    /**
     * Right anchor: mean timestamp and mean value of the bucket.
     */
    private static Point<Double, Double> getAvgDataPoint(SortedMap<Long, Double> dataPoints) {

        double nextBucketX = 0;
        double nextBucketY = 0;
        int count = 0;
        for (Map.Entry<Long, Double> dataPoint : dataPoints.entrySet()) {
            // Skip null and NaN values in the sums
            Double aPoint = dataPoint.getValue();
            if (aPoint == null || aPoint.isNaN()) {
                continue;
            }
            nextBucketX += dataPoint.getKey();
            nextBucketY += aPoint;
            count++;
        }

        // Divides by the number of entries included in the sums.
        return new Point<>(nextBucketX / count, nextBucketY / count);
    }

    /**
     * Sets a list of timestamps (between the timestamps of the first and the last countable points bounded by buckets) in each bucket within
     * dataPointsByBucketsResult. if a timestamp is empty/null, then adds it in the corresponding bucket in nullTimestampsByBucketResult. It
     * disregards the first and the last non-null points while setting up the buckets
     */
    private static void distributePointsByTimeInterval(SortedMap<Long, Double> dataPoints, int noOfBuckets,
                                                       SortedMap<Long, SortedMap<Long, Double>> dataPointsByBucketsResult, Map<Long, SortedSet<Long>> nullTimestampsByBucketResult,
                                                       Long[] orderedTimestamps, int firstNonNullDataPointIdx, int lastNonNullDataPointIdx) {

        // Inner buckets span the points strictly between the first and last non-null points. At
        // least 4 points reach here, so start is never after end.
        long startTimestamp = orderedTimestamps[firstNonNullDataPointIdx + 1];
        long endTimestamp = orderedTimestamps[lastNonNullDataPointIdx - 1];

        /*
         * The first and last points are discarded while computing the bucket range - both timestamps are added as points outside the
         * inner buckets. Thus the number of inner buckets is noOfBuckets - 2. The first bucket + last bucket are set separately
         */
        double bucketInterval = getBucketInterval(noOfBuckets - 2, startTimestamp, endTimestamp);

        // Index -1 puts the first bucket's key one interval before start, so it sorts ahead of
        // every inner bucket.
        long firstBucketTimestamp = getBucketTimestampStart(bucketInterval, -1, startTimestamp);
        SortedMap<Long, Double> firstBucketPoints = new TreeMap<>();
        firstBucketPoints.put(orderedTimestamps[firstNonNullDataPointIdx], dataPoints.get(orderedTimestamps[firstNonNullDataPointIdx]));
        dataPointsByBucketsResult.put(firstBucketTimestamp, firstBucketPoints);

        // Set it to point to the beginning index. will be used to track the latest index where
        // data points were added.
        int previousDataPointIdx = firstNonNullDataPointIdx;

        // Buckets and points are walked together. previousDataPointIdx carries over, so each point
        // is visited once across all buckets.
        for (int bucketIdx = 0; bucketIdx < noOfBuckets - 2; bucketIdx++) {
            long bucketIdxStart = getBucketTimestampStart(bucketInterval, bucketIdx, startTimestamp);
            long bucketIdxEnd = getBucketTimestampEnd(bucketInterval, bucketIdx, startTimestamp);
            SortedMap<Long, Double> dataPointsInBucket = new TreeMap<>();
            dataPointsByBucketsResult.put(bucketIdxStart, dataPointsInBucket);

            SortedSet<Long> nullTimestamps = new TreeSet<>();
            nullTimestampsByBucketResult.put(bucketIdxStart, nullTimestamps);

            // Don't go beyond the lastNonNullDataPointIdx - 1 (skip 1 from the last)
            for (int i = previousDataPointIdx + 1; i < lastNonNullDataPointIdx; i++) {
                Long orderedTimestamp = orderedTimestamps[i];
                // Bucket end equals the next bucket's start and is inclusive, so a timestamp
                // exactly on the boundary lands in the earlier bucket.
                if (orderedTimestamp > bucketIdxEnd) {
                    // processed timestamp is beyond this bucket. break out. will search for next bucket
                    break;
                }
                previousDataPointIdx = i;

                Double value = dataPoints.get(orderedTimestamp);
                if (value != null) { // nulls are tracked separately
                    dataPointsInBucket.put(orderedTimestamp, value);
                } else {
                    // Represent the timestamp but ignore the value.
                    nullTimestamps.add(orderedTimestamp);
                }
            }
        }

        // Index noOfBuckets - 2 gives end + 1, e.g. start 100, end 199, 4 inner buckets: inner
        // keys 100, 125, 150, 175 and last key 200.
        long lastBucketTimestamp = getBucketTimestampStart(bucketInterval, noOfBuckets - 2, startTimestamp);
        SortedMap<Long, Double> lastBucketPoints = new TreeMap<>();
        lastBucketPoints.put(orderedTimestamps[lastNonNullDataPointIdx], dataPoints.get(orderedTimestamps[lastNonNullDataPointIdx]));
        dataPointsByBucketsResult.put(lastBucketTimestamp, lastBucketPoints);
    }

    private static double getBucketInterval(int noOfBuckets, long firstTimestamp, long lastTimestamp) {
        // Adds 1 so the span covers both end timestamps, e.g. 100..199 over 4 buckets gives 25.0.
        return (double) ((lastTimestamp - firstTimestamp) + 1) / noOfBuckets;
    }

    /**
     * Place the null based on best point's position relative to the null timestamps
     */
    private static void insertNullsBasedOnBestPointsPosition(SortedMap<Long, Double> downsampledResults, Long bucketTimestamp,
                                                             SortedSet<Long> emptyTimestampsInBucket, Point<Long, Double> bestPoint,
                                                             boolean shouldNormalize) {
        if (emptyTimestampsInBucket.isEmpty()) return;
        long bestPointTimestamp = bestPoint.getX();
        // Best point precedes every null: a single null marks where the gap starts.
        if (bestPointTimestamp < emptyTimestampsInBucket.first()) {
            // bucketTimestamp + 1 keeps the marker from replacing the point stored at the bucket
            // timestamp.
            downsampledResults.put((shouldNormalize ? bucketTimestamp + 1 : emptyTimestampsInBucket.first()), null);
            // Rest of the empty timestamps are ignored
        } else {
            // Add a null before the best point. When normalizing, place it relative to the bucket timestamp
            // so it does not overlap with the previous bucket.
            downsampledResults.put((shouldNormalize ? bucketTimestamp - 1 : emptyTimestampsInBucket.first()), null);

            if (bestPointTimestamp < emptyTimestampsInBucket.last()) {
                downsampledResults.put((shouldNormalize ? bucketTimestamp + 1 : emptyTimestampsInBucket.last()), null);
            }
        }
    }

    private static long getBucketTimestampEnd(double bucketInterval, int currentBucketIdx, long startTimestamp) {
        return getBucketTimestampStart(bucketInterval, currentBucketIdx + 1, startTimestamp);
    }

    /**
     * Floor keeps fractional intervals on whole timestamps, e.g. interval 2.5, index 3, start 100
     * gives 107.
     */
    private static long getBucketTimestampStart(double bucketInterval, int currentBucketIdx, long startTimestamp) {
        return (long) Math.floor(currentBucketIdx * bucketInterval) + startTimestamp;
    }

    private static void insertLastEmptyBucketIfNeeded(SortedMap<Long, Double> downsampledResults, SortedMap<Long, Double> dataPoints, int lastNonNullDataPointIdx, boolean shouldNormalize) {
        // A trailing null is added only when nulls or NaNs follow the last non-null point.
        if (lastNonNullDataPointIdx > 0 && lastNonNullDataPointIdx < dataPoints.size() - 1) {
            // Adds a trailing null when the data ends with null points; the result may then hold
            // more points than the number of buckets. The same applies to insertFirstEmptyBucketIfNeeded

            downsampledResults.put(shouldNormalize ? downsampledResults.lastKey() + 1 : dataPoints.lastKey(), null);
        }
    }

    /*
     * Adds a leading null when the data starts with null points
     */
    private static void insertFirstEmptyBucketIfNeeded(SortedMap<Long, Double> downsampledResults, SortedMap<Long, Double> dataPoints, int firstNonNullDataPointIdx, boolean shouldNormalize) {
        if (firstNonNullDataPointIdx > 0) {
            // Normalized placement is one below the earliest result key, so it sorts first without
            // replacing a point.
            downsampledResults.put(shouldNormalize ? downsampledResults.firstKey() - 1 : dataPoints.firstKey(), null);
        }
    }

    /*
     * Index of the first value that is neither null nor NaN, or -1 if there is none
     */
    private static int getFirstNonNullDataPointIdx(SortedMap<Long, Double> dataPoints) {
        // Counts leading null or NaN values. Reaching the size means none is valid.
        int idx = 0;
        for (Double dataPoint : dataPoints.values()) {
            //Ignore null or NaN values
            if (dataPoint != null && !dataPoint.isNaN()) {
                break;
            }
            idx++;
        }

        if (idx >= dataPoints.size()) {
            // Handle case when all points in timeSeries are not valid
            idx = -1;
        }

        return idx;
    }

    /**
     * Index of the last non-null value after the first valid point, or -1 when that point is the
     * only one.
     */
    private static int getLastNonNullDataPointIdx(SortedMap<Long, Double> dataPoints, Long[] orderedTimestamps,
                                                  Long firstNonNullDataPointTimestamp) {

        int lastSeenIndexWithNonNullValue = -1;
        for (int i = orderedTimestamps.length - 1; i >= 0; i--) {
            Long timestamp = orderedTimestamps[i];
            // Reached the first non-null point, so there is only one valid data point
            // do not check further
            if (timestamp <= firstNonNullDataPointTimestamp) {
                break;
            }
            Double val = dataPoints.get(timestamp);
            if (val != null && !val.isNaN()) {
                lastSeenIndexWithNonNullValue = i;
                break;
            }
        }
        return lastSeenIndexWithNonNullValue;
    }

    private static int getNextNonEmptyBucketIdx(SortedMap<Long, SortedMap<Long, Double>> dataPointsByBuckets,
                                                Long[] orderedBucketTimestamps, int currentBucketIdx, int lastNonEmptyBucketIdx) {
        for (int i = (currentBucketIdx + 1); i <= lastNonEmptyBucketIdx; i++) {
            Long timestamp = orderedBucketTimestamps[i];
            if (!dataPointsByBuckets.get(timestamp).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two buckets are reserved for the first and last points, so at least one inner bucket is
     * needed.
     */
    private static void validate(int noOfBuckets) {
        if (noOfBuckets <= 2) {
            throw new IllegalArgumentException("Need atleast 3 buckets");
        }
    }

    /**
     * Immutable pair. Timestamps use Long, while averaged anchors use Double for both axes.
     */
    private static class Point<X, Y> {
        private final X x;
        private final Y y;

        Point(X x, Y y) {
            this.x = x;
            this.y = y;
        }

        public X getX() {
            return x;
        }

        public Y getY() {
            return y;
        }
    }
}
