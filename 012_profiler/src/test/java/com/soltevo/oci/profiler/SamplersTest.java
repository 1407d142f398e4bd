/*
 * Checks each sampler against this JVM, the host or files the test creates. It also checks how
 * RestProfiler and ProfilerTask turn samples into store calls seen through RecordingStore. Some
 * tests rely on the host: a live process of the given name for the external process test, and
 * /bin/sleep.
 */
package com.soltevo.oci.profiler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SamplersTest {

    @TempDir
    Path dir;

    @Test
    void cpuMemorySamplerReadsThisJvmAndHost() {
        Map<String, Object> sample = new CpuMemorySampler().sample();
        // Each metric keeps its own boxed type: heap and total memory as Long, percent as Double,
        // thread count as Integer, plus one or more "GC:" keys.
        assertTrue((Long) sample.get(CpuMemorySampler.HEAP_MEMORY_USAGE_USED_SIZE) > 0);
        assertTrue((Long) sample.get(CpuMemorySampler.TOTAL_SYSTEM_MEMORY_SIZE) > 0);
        double percent = (Double) sample.get(CpuMemorySampler.USED_SYSTEM_MEMORY_PERCENT);
        assertTrue(percent > 0 && percent <= 100);
        assertTrue((Integer) sample.get(CpuMemorySampler.THREAD_COUNT) > 0);
        assertTrue(sample.keySet().stream().anyMatch(k -> k.startsWith("GC:")));
    }

    @Test
    void dirSizeSamplerSumsFilesInAllSubdirectories() throws Exception {
        Files.write(dir.resolve("a"), new byte[10]);
        Files.createDirectories(dir.resolve("sub/deeper"));
        Files.write(dir.resolve("sub/deeper/b"), new byte[25]);
        // 10 bytes at the top plus 25 two levels down give 35, so every subdirectory counts.
        assertEquals(Map.of("data.size", 35L), new DirSizeSampler("data.size", dir.toFile()).sample());
        // A regular file is refused when the sampler is built, not when it samples.
        assertThrows(IllegalArgumentException.class, () -> new DirSizeSampler("x", dir.resolve("a").toFile()));
    }

    @Test
    void diskPartitionSamplerReportsUsedOrAllThreeSizes() {
        File partition = dir.toFile();
        // With a key, only the used size is reported, under that key, between zero and the
        // partition total.
        long used = (Long) new DiskPartitionSizeSampler("disk.used", dir.toString()).sample().get("disk.used");
        assertTrue(used > 0 && used < partition.getTotalSpace());
        Map<String, Object> all = new DiskPartitionSizeSampler(dir.toString()).sample();
        assertEquals(Set.of(DiskPartitionSizeSampler.TOTAL_PARTITION_SIZE, DiskPartitionSizeSampler.FREE_PARTITION_SIZE,
                DiskPartitionSizeSampler.USABLE_PARTITION_SIZE), all.keySet());
        assertEquals(partition.getTotalSpace(), all.get(DiskPartitionSizeSampler.TOTAL_PARTITION_SIZE));
    }

    @Test
    void environmentSamplerReadsTheLocalJvm() {
        Map<String, Object> sample = new EnvironmentSampler().sample();
        assertEquals(System.getProperty("os.name"), sample.get("os.name"));
        assertEquals(Runtime.getRuntime().availableProcessors(), sample.get("cores"));
        // jvm.param.N follows the order of the JVM's input arguments.
        assertEquals(ManagementFactory.getRuntimeMXBean().getInputArguments().get(0), sample.get("jvm.param.0"));
    }

    @Test
    void extProcSamplerReadsALiveProcessEveryTimeAndMarksAMissingOne() {
        // The first name is the CPU key and the second the memory key. Twenty samples in a row
        // check that every call reports them, not only the first.
        ExtProcCpuMemoryUsageSampler sampler = new ExtProcCpuMemoryUsageSampler(new String[] {"db-cpu", "db-memory"}, "mariadbd");
        for (int i = 0; i < 20; i++) {
            Map<String, Object> sample = sampler.sample();
            assertTrue((Double) sample.get("db-memory") > 0, "sample " + i + ": " + sample);
            assertTrue((Double) sample.get("db-cpu") >= 0, "sample " + i + ": " + sample);
        }
        Map<String, Object> missing = new ExtProcCpuMemoryUsageSampler(new String[] {"c", "m"}, "no-such-proc").sample();
        // A process that is not found gives -1.0 under both keys.
        assertEquals(Map.of("c", -1.0, "m", -1.0), missing);
    }

    @Test
    void restProfilerSamplesTheServerProcessAroundEachLog() throws Exception {
        Path server = dir.resolve("SANscreenServer64");
        // A copy of /bin/sleep under the server's process name gives RestProfiler a live process
        // to sample for a minute.
        Files.copy(Path.of("/bin/sleep"), server);
        server.toFile().setExecutable(true);
        Process process = new ProcessBuilder(server.toString(), "60").start();
        try {
            RestProfiler profiler = new RestProfiler();
            RecordingStore store = new RecordingStore();
            profiler.addStore(store);
            profiler.enableKeys(Set.of("server-", "api."));
            profiler.log(5000L, "api.call", 12);
            // Five rows: the logged row sits in the middle, with two sampled rows before and
            // after, the first server-cpu and the last server-memory. The prefixes "server-" and
            // "api." let both kinds through the key filter.
            assertEquals(5, store.rows.size(), store.rows.toString());
            assertEquals("5000 api.call=12", store.rows.get(2));
            assertTrue(store.rows.get(0).matches("5000 server-cpu=\\d+\\.\\d+"), store.rows.get(0));
            assertTrue(store.rows.get(4).matches("5000 server-memory=\\d+\\.\\d+"), store.rows.get(4));
        } finally {
            process.destroyForcibly().waitFor();
        }
    }

    @Test
    void profilerTaskLogsAllSamplersAsOneMap() {
        BaseProfiler profiler = new BaseProfiler();
        RecordingStore store = new RecordingStore();
        profiler.addStore(store);
        Sampler none = new Sampler() {
            public Map<String, Object> sample() {
                return null;
            }

            public void shutdown() {
            }
        };
        new ProfilerTask(profiler, new Sampler[] {new DiskPartitionSizeSampler("disk", dir.toString()), none,
                new EnvironmentSampler()}).run();
        // All samplers' results merge into one map stored once, and the null result is skipped.
        assertEquals(1, store.maps.size());
        assertTrue(store.maps.get(0).keySet().containsAll(Set.of("disk", "os.name", "cores")));
    }
}
