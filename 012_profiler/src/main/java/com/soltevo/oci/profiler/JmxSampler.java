/*
 * Samples memory and CPU figures of a remote JVM and its host over a JMX RMI connection to host.
 * sample() opens the connection lazily, on first use or after a failed call cleared it; a null
 * osJmxBean marks the unconnected state. Each sample returns a map whose keys are prefixed by
 * nick. It keeps the last process CPU time and uptime so the next call can compute CPU use over
 * the interval between calls. Any failure returns null.
 */
package com.soltevo.oci.profiler;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxSampler implements Sampler {
    protected final Logger logger = Logger.getLogger(getClass().getName());

    private final String host;
    private final String nick;
    private long lastCpuTime;
    private long lastUpTime;
    private JMXConnector jmxConnector;
    private MBeanServerConnection jmxConnection;
    private OperatingSystemMXBean osJmxBean;

    public JmxSampler(final String host, final String nick) {
        this.host = host;
        this.nick = nick;
    }

    private void start() throws Throwable {
        // host goes into the RMI registry part of the URL, so it can carry a port, as in
        // name:9999.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + "/jmxrmi");
        jmxConnector = JMXConnectorFactory.connect(url, null);
        jmxConnection = jmxConnector.getMBeanServerConnection();
        osJmxBean = ManagementFactory.newPlatformMXBeanProxy(jmxConnection, "java.lang:type=OperatingSystem",
                OperatingSystemMXBean.class);

    }

    @Override
    public void shutdown() {
        try {
            // Before the first successful connection jmxConnector is null; the resulting exception
            // is swallowed by the empty catch.
            jmxConnector.close();
        } catch (Throwable e) {
        }
        // Clearing the bean makes the next sample() reconnect.
        osJmxBean = null;
    }

    @Override
    protected void finalize() {
        shutdown();
    }

    @Override
    public Map<String, Object> sample() {
        try {
            if (osJmxBean == null) {
                start();
            }

            Map<String, Object> samples = new HashMap<String, Object>();
            // getSystemCpuLoad gives a fraction from 0 to 1, so 0.237 is stored as 24.
            double value = osJmxBean.getSystemCpuLoad();
            long percent = Math.round(value * 100);
            samples.put(nick + ".system.cpu", percent);

            value = osJmxBean.getTotalPhysicalMemorySize() - osJmxBean.getFreePhysicalMemorySize();
            samples.put(nick + ".system.memory", value);

            // Turns used bytes into a fraction of total memory: 6 GB used of 8 GB gives 0.75,
            // stored as 75.
            value /= osJmxBean.getTotalPhysicalMemorySize();
            percent = Math.round(value * 100);
            samples.put(nick + ".system.memory.percent", percent);

            // Converts nanoseconds of process CPU time to milliseconds to match getUptime, which
            // is in milliseconds.
            long processCpuTime = osJmxBean.getProcessCpuTime() / 1000000;
            long processUpTime = ManagementFactory.newPlatformMXBeanProxy(jmxConnection, "java.lang:type=Runtime",
                    RuntimeMXBean.class).getUptime();

            // CPU milliseconds used per elapsed millisecond since the last call: 500 ms of CPU
            // over 1000 ms gives 50, and values above 100 arise when several cores are busy. On
            // the first call both last values are 0, so the figure covers the whole uptime.
            value = (double) (processCpuTime - lastCpuTime) / (processUpTime - lastUpTime);
            percent = Math.round(value * 100);
            samples.put(nick + ".cpu", percent);

            lastCpuTime = processCpuTime;
            lastUpTime = processUpTime;

            MemoryMXBean memory = ManagementFactory.newPlatformMXBeanProxy(jmxConnection, "java.lang:type=Memory", MemoryMXBean.class);

            MemoryUsage usage = memory.getHeapMemoryUsage();
            // Heap and non-heap sizes are stored as doubles in bytes, while the percentages above
            // are stored as longs.
            value = usage.getCommitted();
            samples.put(nick + ".heap.committed", value);

            value = usage.getUsed();
            samples.put(nick + ".heap.used", value);

            usage = memory.getNonHeapMemoryUsage();
            value = usage.getCommitted();
            samples.put(nick + ".nonheap.committed", value);

            value = usage.getUsed();
            samples.put(nick + ".nonheap.used", value);

            return samples;
        } catch (UndeclaredThrowableException e) {
            // Proxy calls wrap remote I/O failures in this exception, so the connection is closed
            // and cleared and the next call reconnects. Other failures leave the state unchanged.
            // After a failed start osJmxBean is still null, so the next call tries to connect
            // again.
            logger.log(Level.SEVERE, "Failed to connect to " + host + ": " + e.getMessage());
            shutdown();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Failed to sample " + host + ": " + e.getMessage());
        }
        return null;
    }
}
