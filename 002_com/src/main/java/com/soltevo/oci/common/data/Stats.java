/*
 * Holds summary figures for a series of double samples: min, max, average, sum, count and standard
 * deviation, plus the first and last value with their times, and a change and change ratio.
 * Nothing in the class computes these figures. Callers supply them through a constructor or the
 * setters. equals and hashCode both cover all twelve fields, so two instances match only when
 * every figure matches. The class is Serializable, and it has a fixed version id.
 */
package com.soltevo.oci.common.data;

import java.io.Serializable;

@SuppressWarnings({"TypeMayBeWeakened", "PublicInnerClass"})
public class Stats implements Serializable {
    // Instances that were serialized under this id will only deserialize while it stays -1.
    private static final long serialVersionUID = -1L;

    private double min;
    private double max;
    private double average;
    private double sum;
    private long count;
    private double standardDeviation;
    private double lastValue;
    private double firstValue;
    private long lastTime;
    private long firstTime;
    private double change;
    private double changeRatio;

    // Every field keeps the Java default of 0 until a setter is called.
    @SuppressWarnings({"NoopMethodInAbstractClass", "NoopMethodInConcreteClass"})
    public Stats() {
    }

    // The standard deviation is stored as -1. The first and last value and time, change and change
    // ratio stay 0.
    public Stats(double min, double max, double average, double sum, long count) {
        this(min, max, average, sum, count, -1D);
    }

    // Only these six fields are set here. The first and last value and time, change and change
    // ratio stay 0.
    public Stats(double min, double max, double average, double sum, long count, double standardDeviation) {
        this.min = min;
        this.max = max;
        this.average = average;
        this.sum = sum;
        this.count = count;
        this.standardDeviation = standardDeviation;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getAverage() {
        return average;
    }

    public double getSum() {
        return sum;
    }

    public long getCount() {
        return count;
    }

    public double getStandardDeviation() {
        return standardDeviation;
    }

    public double getLastValue() {
        return lastValue;
    }

    public double getFirstValue() {
        return firstValue;
    }

    public double getChange() {
        return change;
    }

    public double getChangeRatio() {
        return changeRatio;
    }

    public long getLastTime() {
        return lastTime;
    }

    public long getFirstTime() {
        return firstTime;
    }

    // The setters do no checks and recompute nothing. For example, setting sum does not change
    // average, and min may be set above max.
    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setAverage(double average) {
        this.average = average;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setStandardDeviation(double standardDeviation) {
        this.standardDeviation = standardDeviation;
    }

    public void setLastValue(double lastValue) {
        this.lastValue = lastValue;
    }

    public void setFirstValue(double firstValue) {
        this.firstValue = firstValue;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setFirstTime(long firstTime) {
        this.firstTime = firstTime;
    }

    public void setChange(double change) {
        this.change = change;
    }

    public void setChangeRatio(double changeRatio) {
        this.changeRatio = changeRatio;
    }

    @Override
    @SuppressWarnings({"OverlyComplexMethod", "OverlyLongMethod"})
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the getClass test, an instance of a subclass never equals a plain Stats, even
        // when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Stats stats = (Stats) o;

        // Double.compare is used rather than ==, so two NaN values count as equal, while 0.0 and
        // -0.0 count as different. This matches hashCode, which hashes doubleToLongBits: that
        // gives every NaN one bit pattern and gives the two zeros different ones.
        if (Double.compare(stats.average, average) != 0) {
            return false;
        }
        if (count != stats.count) {
            return false;
        }
        if (Double.compare(stats.max, max) != 0) {
            return false;
        }
        if (Double.compare(stats.min, min) != 0) {
            return false;
        }
        if (Double.compare(stats.standardDeviation, standardDeviation) != 0) {
            return false;
        }
        if (Double.compare(stats.sum, sum) != 0) {
            return false;
        }
        if (Double.compare(stats.lastValue, lastValue) != 0) {
            return false;
        }
        if (Double.compare(stats.firstValue, firstValue) != 0) {
            return false;
        }
        if (Long.compare(stats.lastTime, lastTime) != 0) {
            return false;
        }
        if (Long.compare(stats.firstTime, firstTime) != 0) {
            return false;
        }
        if (Double.compare(stats.change, change) != 0) {
            return false;
        }
        if (Double.compare(stats.changeRatio, changeRatio) != 0) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Each double's 64 bits are folded to an int by XORing the high half with the low half.
        // For example, min = 1.0 has bits 0x3FF0000000000000, which gives 0x3FF00000, or
        // 1072693248. Each folded field is then added after multiplying the running result by 31.
        long temp = Double.doubleToLongBits(min);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(max);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(average);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(sum);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // Long fields are folded the same way, without any bit conversion. For example, count = 5
        // contributes 5.
        result = 31 * result + (int) (count ^ (count >>> 32));
        temp = Double.doubleToLongBits(standardDeviation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lastValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(firstValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(change);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(changeRatio);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // The two times are hashed last, in a different order from equals. This is harmless,
        // because only the set of fields must agree: a field added to equals must also be added
        // here.
        result = 31 * result + (int) (lastTime ^ (lastTime >>> 32));
        result = 31 * result + (int) (firstTime ^ (firstTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // All twelve fields are printed. A standard deviation left at -1 by the five-argument
        // constructor appears as -1.0.
        return "Stats{" +
                "min=" + min +
                ", max=" + max +
                ", average=" + average +
                ", sum=" + sum +
                ", count=" + count +
                ", standardDeviation=" + standardDeviation +
                ", lastValue=" + lastValue +
                ", firstValue=" + firstValue +
                ", lastTime=" + lastTime +
                ", firstTime=" + firstTime +
                ", change=" + change +
                ", changeRatio=" + changeRatio +
                '}';
    }
}
