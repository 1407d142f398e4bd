/*
 * Checks that Aggregator reads the key/value rows of every CSV file whose name starts with a
 * prefix. It groups one key's numeric values into windows aligned to the whole hour or to midnight
 * and writes one row per closed window. Each test writes files into a fresh temporary directory,
 * calls aggregate, divide or main, and compares the output file line by line.
 */
package com.soltevo.oci.profiler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AggregatorTest {

    @TempDir
    Path dir;

    /** A CsvStore key/value row at 2024-03-01 hh:mm local time. */
    private static String row(int hour, int minute, String key, String value) {
        return row(hour, minute, 0, key, value);
    }

    private static String row(int hour, int minute, int second, String key, String value) {
        // The epoch milliseconds use the default time zone, so the expected window labels match
        // the local clock times written here.
        long ts = LocalDateTime.of(2024, 3, 1, hour, minute, second).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return "t," + ts + "," + key + "," + value + "\n";
    }

    private List<String> out(String name) throws Exception {
        return Files.readAllLines(dir.resolve(name));
    }

    @Test
    void hourlyWindowsPerOperationKeepTheRecordThatClosesAWindow() throws Exception {
        // For prefix "profiler", 10:05=1 and 10:30=3 fill the 10:00 window, and 11:10 closes it.
        // The "other" rows, the header and the non-numeric "x" add nothing, so the 11:00 window
        // holds 5 and 7. It is closed by 12:20, whose own window never closes.
        Files.writeString(dir.resolve("profiler.1.csv"), "time,timestamp,a,b,c\n" + row(10, 5, "Heap used size", "1")
                + row(10, 20, "other", "100") + row(10, 30, "Heap used size", "3") + row(11, 10, "Heap used size", "5"));
        Files.writeString(dir.resolve("profiler.2.csv"), row(11, 40, "Heap used size", "x")
                + row(11, 50, "Heap used size", "7") + row(12, 20, "Heap used size", "9"));
        Files.writeString(dir.resolve("skipped.csv"), row(10, 1, "Heap used size", "1000"));

        // The windows hold 1, 3 and 5, 7: average 2 and 6, max 3 and 7, sum 4 and 12, last 3 and
        // 7, count 2 and 2.
        String[][] expected = {{"AVG", "2", "6"}, {"MAX", "3", "7"}, {"SUM", "4", "12"}, {"LAST", "3", "7"}, {"COUNT", "2", "2"}};
        for (String[] e : expected) {
            Aggregator.aggregate(dir.toFile(), "profiler", "Heap used size", 1, TimeUnit.HOURS, Aggregator.Operation.valueOf(e[0]));
            // Rows carry the window end, and the file name is the key in lower case with
            // underscores, then the operation, size and unit.
            assertEquals(List.of("time,value", "2024-03-01 11:00," + e[1], "2024-03-01 12:00," + e[2]),
                    out("heap_used_size_" + e[0].toLowerCase() + "_1_hours.csv"), e[0]);
        }

        // A window starts on the whole hour, whatever the seconds of the record that opened it.
        Files.writeString(dir.resolve("seconds.1.csv"), row(10, 5, 30, "Heap used size", "100")
                + row(11, 0, 10, "Heap used size", "999") + row(11, 20, "Heap used size", "50") + row(12, 10, "Heap used size", "60"));
        // 10:05:30 opens the 10:00 window with 100, and 11:00:10 already falls in the next one. A
        // window counted from 10:05:30 would have taken 999 into the first row.
        Aggregator.aggregate(dir.toFile(), "seconds", "Heap used size", 1, TimeUnit.HOURS, Aggregator.Operation.MAX);
        assertEquals(List.of("time,value", "2024-03-01 11:00,100", "2024-03-01 12:00,999"), out("heap_used_size_max_1_hours.csv"));
    }

    @Test
    void dailyWindowsStartAtMidnight() throws Exception {
        LocalDateTime first = LocalDateTime.of(2024, 3, 1, 14, 30);
        StringBuilder rows = new StringBuilder();
        String[][] records = {{"0", "1"}, {"10", "5"}, {"19", "7"}, {"42", "9"}};
        for (String[] r : records) {
            // Offsets of 0, 10, 19 and 42 hours from 14:30 give 1 Mar 14:30, 2 Mar 00:30 and
            // 09:30, and 3 Mar 08:30. So day one holds 1, day two holds 5 and 7, and the 3 Mar
            // record closes day two.
            rows.append("t,").append(first.plusHours(Long.parseLong(r[0])).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                    .append(",Heap used size,").append(r[1]).append('\n');
        }
        Files.writeString(dir.resolve("profiler.1.csv"), rows);
        Aggregator.aggregate(dir.toFile(), "profiler", "Heap used size", 1, TimeUnit.DAYS, Aggregator.Operation.MAX);
        assertEquals(List.of("time,value", "2024-03-02 00:00,1", "2024-03-03 00:00,7"), out("heap_used_size_max_1_days.csv"));
    }

    @Test
    void divideKeepsTheRecordThatClosesAWindow() throws Exception {
        Files.writeString(dir.resolve("profiler.1.csv"), row(10, 5, "m", "6") + row(10, 10, "d", "2") + row(11, 10, "m", "4")
                + row(11, 20, "d", "4") + row(12, 30, "d", "1"));
        // Window 10:00 gives 6/2=3 and window 11:00 gives 4/4=1. Unlike aggregate, each row
        // carries the time of the record that closed its window, 11:10 and 12:30.
        Aggregator.divide(dir.toFile(), "profiler", "m", "d", 1, TimeUnit.HOURS);
        assertEquals(List.of("time,value", "2024-03-01 11:10,3", "2024-03-01 12:30,1"), out("m_divide_by_d_1_hours.csv"));
    }

    @Test
    void mainAggregatesTheFixedDirectoryUnderTheWorkingDirectory() throws Exception {
        // On Linux the backslashes and colon are ordinary name characters, so the string names one
        // directory that main finds relative to its working directory.
        Path tests = Files.createDirectory(dir.resolve("C:\\Users\\jdoe\\work\\tests"));
        Files.writeString(tests.resolve("profiler.1.csv"), row(10, 5, "eventbus.size", "4") + row(11, 5, "eventbus.size", "2"));
        // A child JVM lets main run with the temporary directory as its working directory.
        Process java = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Aggregator.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, java.waitFor());
        // 10:05 holds 4 and is closed by 11:05; the dots of the key stay in the output name.
        assertEquals(List.of("time,value", "2024-03-01 11:00,4"), Files.readAllLines(tests.resolve("eventbus.size_max_1_hours.csv")));
    }
}
