/*
 * Checks that ProfilerRegistry builds its profiler from profiler.properties in the directory named
 * by conf.profiler. It also checks that it restarts and reloads the profiler when the file
 * changes, and that BaseProfiler filters keys by enabled prefixes. The directory is static and
 * shared, so each test rewrites the file and restarts. tearDown clears the profiler so later
 * classes do not inherit it.
 */
package com.soltevo.oci.profiler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilerRegistryTest {

    @TempDir
    static Path conf;

    @BeforeAll
    static void setUp() throws Exception {
        // Both properties are set before the first getProfiler call, which reads the configuration
        // from this directory.
        System.setProperty("seldania.home", conf.toString());
        System.setProperty("conf.profiler", conf.toString());
        writeConf("profiler.class=" + NoopProfiler.class.getName());
        assertTrue(ProfilerRegistry.getProfiler() instanceof NoopProfiler);
    }

    @AfterAll
    static void tearDown() throws Exception {
        ProfilerRegistry.setProfiler(null);
        System.clearProperty("conf.profiler");
    }

    static void writeConf(String... lines) throws Exception {
        Files.write(conf.resolve("profiler.properties"), String.join("\n", lines).getBytes());
    }

    static String csv(File dir) throws Exception {
        File[] files = dir.listFiles();
        // Gives "" while the store has not created its file yet, so polling can go on.
        return files == null || files.length == 0 ? "" : Files.readString(files[0].toPath());
    }

    @Test
    void propertiesFileSetsProfilerStoresAndEnabledKeys() throws Exception {
        File out = conf.resolve("csv").toFile();
        // Store settings are keyed by the store's class name and a dot; performance.api is the
        // enabled prefix.
        writeConf("profiler.class=" + BaseProfiler.class.getName(),
                "profiler.stores=" + CsvStore.class.getName(),
                "profiler.key.enable.1=performance.api",
                CsvStore.class.getName() + ".path=" + out);
        // filePrefix is missing from the file, so restart takes it from this property; it is
        // cleared straight after restart, so it must be read during restart.
        System.setProperty(CsvStore.class.getName() + ".filePrefix", "sysprop");
        try {
            ProfilerRegistry.restart();
        } finally {
            System.clearProperty(CsvStore.class.getName() + ".filePrefix");
        }
        Profiler profiler = ProfilerRegistry.getProfiler();
        assertTrue(profiler instanceof BaseProfiler);
        Thread.sleep(200); // the CSV writer accepts entries once its thread runs
        profiler.log(1000L, "other.key", 1);
        profiler.log(2000L, "performance.api.samples.milliseconds", 42);
        Wait.until(() -> csv(out).contains("performance.api.samples.milliseconds,42"));
        // other.key lacks the enabled prefix, so it never reaches the file.
        assertFalse(csv(out).contains("other.key"));
        assertTrue(out.listFiles()[0].getName().startsWith("sysprop."), "a key missing from the file is read from system properties");
    }

    @Test
    void restartWithUnchangedClassGivesAWorkingProfiler() throws Exception {
        File out = conf.resolve("restart").toFile();
        writeConf("profiler.class=" + BaseProfiler.class.getName(),
                "profiler.stores=" + CsvStore.class.getName(),
                CsvStore.class.getName() + ".path=" + out);
        ProfilerRegistry.restart();
        Profiler first = ProfilerRegistry.getProfiler();
        assertTrue(first.isEnabled());
        ProfilerRegistry.restart();
        assertTrue(ProfilerRegistry.getProfiler().isEnabled());
        // The two restarts give distinct instances: the old profiler is shut down even with an
        // unchanged class, and the new one is enabled.
        assertFalse(first.isEnabled());
    }

    @Test
    void changedPropertiesFileIsReloaded() throws Exception {
        writeConf("profiler.class=" + NoopProfiler.class.getName());
        ProfilerRegistry.restart();
        assertTrue(ProfilerRegistry.getProfiler() instanceof NoopProfiler);
        // The added line changes the file so the background monitor reloads it; Wait.until allows
        // ten seconds.
        writeConf("profiler.class=" + BaseProfiler.class.getName(), "# changed");
        Wait.until(() -> ProfilerRegistry.getProfiler() instanceof BaseProfiler);
    }

    @Test
    void unknownProfilerClassFallsBackToNoop() throws Exception {
        writeConf("profiler.class=com.example.Missing");
        ProfilerRegistry.restart();
        assertTrue(ProfilerRegistry.getProfiler() instanceof NoopProfiler);
    }

    @Test
    void keyFiltering() {
        BaseProfiler profiler = new BaseProfiler();
        RecordingStore store = new RecordingStore();
        profiler.addStore(store);
        profiler.enableKeys(Set.of("performance.api"));
        // Surrounding spaces are trimmed before the prefix check and in the stored row.
        profiler.log(1L, " performance.api.rollup ", 2);
        profiler.log(1L, "performance.other", 3);
        // A null value is dropped, and the map form below is stored whole without filtering.
        profiler.log(1L, "performance.api.x", null);
        profiler.log(1L, Map.of("unfiltered", 4));
        assertEquals(List.of("1 performance.api.rollup=2"), store.rows);
        assertEquals(1, store.maps.size(), "the map form skips key filtering");

        profiler.enableKeys(Set.of("*"));
        profiler.log(1L, "performance.other", 5);
        assertEquals("1 performance.other=5", store.rows.get(1), "'*' enables every key, even one cached as disabled");

        // shutdown reaches every added store and leaves the profiler disabled.
        profiler.shutdown();
        assertTrue(store.shutdown);
        assertFalse(profiler.isEnabled());

        // a key cached as disabled is logged once a matching prefix is enabled
        BaseProfiler later = new BaseProfiler();
        RecordingStore laterStore = new RecordingStore();
        later.addStore(laterStore);
        later.enableKeys(Set.of("performance.api"));
        later.log(1L, "performance.other", 1);
        // enableKeys drops the earlier verdict on performance.other, so the wider prefix lets the
        // second value through while the first stays lost.
        later.enableKeys(Set.of("performance."));
        later.log(1L, "performance.other", 2);
        assertEquals(List.of("1 performance.other=2"), laterStore.rows);
    }
}
