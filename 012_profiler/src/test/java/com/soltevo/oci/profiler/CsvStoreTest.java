/*
 * Checks CsvStore, which writes rows from a background thread, so each test pauses after
 * construction and then polls the files with Wait.until. Shutdown in finally stops the writer.
 * Files are listed by prefix and sorted by name, which orders them by the time in their names.
 */
package com.soltevo.oci.profiler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvStoreTest {

    @TempDir
    Path dir;

    private File[] csvFiles() {
        File[] files = dir.toFile().listFiles((d, name) -> name.startsWith("profiler"));
        Arrays.sort(files);
        return files;
    }

    private String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    @Test
    void writesRowsAndRollsOverOnceTheFileExceedsItsSize() throws Exception {
        CsvStore store = new CsvStore(dir.toFile(), "profiler", 40, 5, 10, 4);
        try {
            Thread.sleep(200);
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("cpu", 1.5);
            map.put("mem", 7);
            store.store(1000L, map);
            // A map becomes one row with a column per key in insertion order, after the time and
            // timestamp columns.
            Wait.until(() -> csvFiles().length == 1 && read(csvFiles()[0]).endsWith(",1000,1.5,7\n"));
            assertTrue(read(csvFiles()[0]).startsWith("time,timestamp,cpu,mem\n"));

            // The first file already holds its header and a row, more than it may hold here, so
            // this row starts a second file. The value is written with three decimals, so 2.34567
            // becomes 2.346.
            store.store(2000L, "heap", 2.34567);
            Wait.until(() -> csvFiles().length == 2);
            Wait.until(() -> read(csvFiles()[1]).endsWith(",2000,heap,2.346\n"));
            assertTrue(csvFiles()[1].getName().matches("profiler\\.\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-\\d{3}\\.csv"));
        } finally {
            store.shutdown();
        }
    }

    @Test
    void prunesOldestFilesAndAppendsToTheNewestWhileItIsSmall() throws Exception {
        for (int day = 1; day <= 4; day++) {
            Files.writeString(dir.resolve("profiler.2020-01-0" + day + "_00-00-00-000.csv"), "x\n");
        }
        Files.writeString(dir.resolve("other.csv"), "x\n");
        // Only the two newest of the four old files remain, and the row is appended to the newest
        // one. other.csv survives because it lacks the prefix.
        CsvStore store = new CsvStore(dir.toFile(), "profiler", 1000, 2, 10, 4);
        try {
            Thread.sleep(200);
            store.store(3000L, "k", 3L);
            Wait.until(() -> read(csvFiles()[csvFiles().length - 1]).endsWith(",3000,k,3\n"));
            File[] files = csvFiles();
            assertEquals(2, files.length);
            assertEquals("profiler.2020-01-03_00-00-00-000.csv", files[0].getName());
            assertEquals("profiler.2020-01-04_00-00-00-000.csv", files[1].getName());
            assertTrue(Files.exists(dir.resolve("other.csv")));
        } finally {
            store.shutdown();
        }
    }

    @Test
    void oldFileCountSetBeforePathStillWritesIntoPath() throws Exception {
        CsvStore store = new CsvStore();
        try {
            // Properties may arrive in either order; the row still lands in the directory given by
            // path.
            store.setProperty("oldFileCount", "3");
            store.setProperty("path", dir.toString());
            Thread.sleep(200);
            store.store(4000L, "k", 4);
            Wait.until(() -> csvFiles().length == 1 && read(csvFiles()[0]).endsWith(",4000,k,4\n"));
        } finally {
            store.shutdown();
        }
    }
}
