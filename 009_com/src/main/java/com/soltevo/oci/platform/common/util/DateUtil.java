package com.soltevo.oci.platform.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Get the timestamp of midnight today minus days back
     *
     * @param numDaysBack
     * @return long timestamp
     */
    public static long getTimeByDaysBack(int numDaysBack) {
        // Uses the JVM default time zone, so "midnight" depends on where the server runs.
        Calendar dateTimeBoundary = Calendar.getInstance();

        // truncate now to the start of day, using the timezone
        dateTimeBoundary.set(Calendar.HOUR_OF_DAY, 0);
        dateTimeBoundary.set(Calendar.MINUTE, 0);
        dateTimeBoundary.set(Calendar.SECOND, 0);
        dateTimeBoundary.set(Calendar.MILLISECOND, 0);

        // back <numDaysBack> days from midnight today
        dateTimeBoundary.add(Calendar.DAY_OF_MONTH, -1 * numDaysBack);
        return dateTimeBoundary.getTimeInMillis();
    }

    /**
     * Get the timestamp of midnight of the given timestamp's day minus days back
     *
     * @param timestamp
     * @param numDaysBack
     * @return long timestamp
     */
    public static long getTimeByDaysBack(long timestamp, int numDaysBack) {
        Calendar dateTimeBoundary = Calendar.getInstance();
        dateTimeBoundary.setTimeInMillis(timestamp);

        // truncate the timestamp to the start of its day, using the timezone
        dateTimeBoundary.set(Calendar.HOUR_OF_DAY, 0);
        dateTimeBoundary.set(Calendar.MINUTE, 0);
        dateTimeBoundary.set(Calendar.SECOND, 0);
        dateTimeBoundary.set(Calendar.MILLISECOND, 0);

        // back <numDaysBack> days from that midnight
        dateTimeBoundary.add(Calendar.DAY_OF_MONTH, -1 * numDaysBack);
        return dateTimeBoundary.getTimeInMillis();
    }

    /**
     * Same day as date, at 23:59:59.999 in the default time zone. The Date passed in is not
     * modified.
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
