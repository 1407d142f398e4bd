/*
 * Checks date arithmetic in DateUtil, joining, overlapping, hour splitting and moving of TimeSpan,
 * the three-step id join of JoinResult, Assert's message formatting and exception types, and that
 * NestedStackTraceException.main prints nothing. Every timestamp comes from the helper at(), so
 * expected and actual values are built the same way.
 */
package com.soltevo.oci.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.seldania.commons.types.Period;
import com.soltevo.oci.platform.common.interfaces.data.NestedStackTraceException;
import com.soltevo.oci.platform.common.util.Assert;
import com.soltevo.oci.platform.common.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * DateUtil, TimeSpan, JoinResult, Assert and NestedStackTraceException.main.
 */
class UtilTest {

    /**
     * Builds a millisecond timestamp in the JVM default time zone for the given day, hour and
     * minute of a fixed month and year, with seconds and milliseconds zero.
     */
    private static long at(int day, int hour, int minute) {
        return new GregorianCalendar(2026, Calendar.JUNE, day, hour, minute).getTimeInMillis();
    }

    @Test
    void dateUtilCountsFromMidnight() {
        // Going two days back from day 10 at 15:30 lands on midnight of day 8, not on 15:30 of day
        // 8. The end of day 10 is the last millisecond before midnight of day 11.
        assertEquals(at(8, 0, 0), DateUtil.getTimeByDaysBack(at(10, 15, 30), 2));
        assertEquals(at(11, 0, 0) - 1, DateUtil.getEndOfDay(new Date(at(10, 15, 30))).getTime());
    }

    @Test
    void timeSpanJoinsOnlyTouchingSpansAndSplitsIntoWholeHours() {
        // Spans 0–9 and 10–19 touch (end plus one is the next start), so they join to 0–19. 0–9
        // and 11–19 leave 10 uncovered, so the join is null. The overlap of 0–9 with 5–20 is 5–9.
        assertEquals(new TimeSpan(0, 19), new TimeSpan(0, 9).getJoin(new TimeSpan(10, 19)));
        assertNull(new TimeSpan(0, 9).getJoin(new TimeSpan(11, 19)));
        assertEquals(new TimeSpan(5, 9), new TimeSpan(0, 9).getOverlap(new TimeSpan(5, 20)));

        // A span from 10:30 to just before 13:00 yields three whole hours, newest first, and the
        // first hour starts at 10:00, not at 10:30.
        List<TimeSpan> hours = new TimeSpan(at(10, 10, 30), at(10, 13, 0) - 1).splitIntoHours();
        assertEquals(List.of(new TimeSpan(at(10, 12, 0), at(10, 13, 0) - 1), new TimeSpan(at(10, 11, 0), at(10, 12, 0) - 1),
                new TimeSpan(at(10, 10, 0), at(10, 11, 0) - 1)), hours);
        // Moving by one day back shifts both ends, keeping the span's length.
        assertEquals(new TimeSpan(at(9, 10, 30), at(9, 11, 0)), new TimeSpan(at(10, 10, 30), at(10, 11, 0)).move(Period.DAY, -1));
    }

    @Test
    void joinResultMapsEachCIdToTheAsOfItsBs() throws Exception {
        // C 1 reaches B 10 and 11, which give "x" and "y". C 2 reaches only B 12, which has no A.
        // getJoinKey passes each B through unchanged.
        JoinResult<String, Long, Long> join = new JoinResult<String, Long, Long>() {
            @Override
            public Map<Long, Set<Long>> getBbyC(Set<Long> cIds) {
                return Map.of(1L, Set.of(10L, 11L), 2L, Set.of(12L));
            }

            @Override
            public Map<Long, Set<String>> getAbyB(Set<Long> bIds) {
                return Map.of(10L, Set.of("x"), 11L, Set.of("y"), 12L, Set.of());
            }

            @Override
            public Long getJoinKey(Long b) {
                return b;
            }
        };
        // C id 2 reaches no A, so it is left out
        assertEquals(Map.of(1L, Set.of("x", "y")), join.joinAtoC(Set.of(1L, 2L)));
    }

    @Test
    void assertFormatsMessagesAndIsTrueIsNoIllegalArgument() {
        // The message is a pattern with a {0} placeholder, so "bad id {0}" with 7 becomes "bad id
        // 7".
        assertEquals("bad id 7", assertThrows(IllegalArgumentException.class, () -> Assert.isLegal(false, "bad id {0}", 7)).getMessage());
        // isTrue also throws unchecked, but with a type other than IllegalArgumentException.
        RuntimeException notTrue = assertThrows(RuntimeException.class, () -> Assert.isTrue(false));
        assertFalse(notTrue instanceof IllegalArgumentException);
    }

    @Test
    void nestedStackTraceExceptionMainFindsNoMismatch() {
        // System.out is captured for the call and restored in finally, so a throwing main does not
        // leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            NestedStackTraceException.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }
}
