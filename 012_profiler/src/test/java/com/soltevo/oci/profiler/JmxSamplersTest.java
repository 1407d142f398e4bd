/*
 * Starts one extra JVM for the whole class, with JMX on a free local port and no authentication or
 * SSL. JmxSampler and EnvironmentSampler are pointed at it. Tests poll until it answers, since it
 * needs time to start, and it is killed after the last test.
 */
package com.soltevo.oci.profiler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Samples a second local JVM that exposes JMX on 127.0.0.1. */
class JmxSamplersTest {

    static Process jvm;
    static String address;

    /** Main of the second JVM: it only waits to be sampled. */
    public static class Idle {
        public static void main(String[] args) throws InterruptedException {
            Thread.sleep(120_000);
        }
    }

    /**
     * Binding port 0 makes the system pick an unused port; the socket closes at once so the child
     * can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startJvm() throws Exception {
        int port = freePort();
        address = "127.0.0.1:" + port;
        // The registry and the RMI server share one port, so clients need only that port.
        jvm = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dcom.sun.management.jmxremote.port=" + port, "-Dcom.sun.management.jmxremote.rmi.port=" + port,
                "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false",
                "-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
                "-cp", System.getProperty("java.class.path"), Idle.class.getName())
                .inheritIO().start();
    }

    @AfterAll
    static void stopJvm() throws Exception {
        jvm.destroyForcibly().waitFor();
    }

    @Test
    void jmxSamplerReadsTheRemoteJvm() throws Exception {
        JmxSampler sampler = new JmxSampler(address, "remote");
        // A one-element array lets the lambda keep the sample, since lambdas capture only
        // effectively final locals.
        Map<String, Object>[] sample = new Map[1];
        Wait.until(() -> (sample[0] = sampler.sample()) != null);
        assertTrue((Double) sample[0].get("remote.heap.used") > 0);
        assertTrue((Double) sample[0].get("remote.system.memory") > 0);
        // Keys carry the name given to the constructor as prefix; the memory percent arrives as a
        // Long, unlike the Double sizes.
        long percent = (Long) sample[0].get("remote.system.memory.percent");
        assertTrue(percent > 0 && percent <= 100);
        assertTrue(sample[0].containsKey("remote.cpu"));
        sampler.shutdown();
        // shutdown drops the connection, and the next sample reconnects.
        assertNotNull(sampler.sample(), "a sample after shutdown connects again");
        sampler.shutdown();
    }

    @Test
    void environmentSamplerReadsTheRemoteJvmArguments() throws Exception {
        Wait.until(() -> new JmxSampler(address, "probe").sample() != null);
        Map<String, Object> sample = new EnvironmentSampler(address).sample();
        assertEquals(System.getProperty("os.name"), sample.get(address + ":os.name"));
        // Keys are prefixed with the address and a colon; the first JVM argument is the first -D
        // option given to the child.
        assertEquals("-Dcom.sun.management.jmxremote.port=" + address.split(":")[1], sample.get(address + ":jvm.param.0"));
    }

    @Test
    void unreachableJmxHostGivesNoSample() throws Exception {
        // With no listener on the port, JmxSampler returns null while EnvironmentSampler throws.
        assertNull(new JmxSampler("127.0.0.1:" + freePort(), "gone").sample());
        assertThrows(RuntimeException.class, () -> new EnvironmentSampler("127.0.0.1:" + freePort()).sample());
    }
}
