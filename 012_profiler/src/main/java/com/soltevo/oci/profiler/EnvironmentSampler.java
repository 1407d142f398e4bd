package com.soltevo.oci.profiler;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * This class produces samples from the environment.
 */
public class EnvironmentSampler implements Sampler {
    private final String address;

    /**
     * This constructor creates a sampler using the current environment.
     */
    public EnvironmentSampler() {
        address = null;
    }

    /**
     * This constructor creates a sampler using a JMX server. To enable this, you need to set these system properties
     * when starting the Java server:
     *
     * <p>-Dcom.sun.management.jmxremote<br />-Dcom.sun.management.jmxremote.port=[port]<br />-Dcom.sun.management.jmxremote.ssl=false<br />-Dcom.sun.management.jmxremote.authenticate=false</p>
     *
     * <p>Note that some of these properties may already be set for your server.</p>
     *
     * <p>So for example, if WildFly has these properties set:</p>
     *
     * <p>-Dcom.sun.management.jmxremote<br />-Dcom.sun.management.jmxremote.port=9090<br />-Dcom.sun.management.jmxremote.local.only=false<br />-Dcom.sun.management.jmxremote.authenticate=false<br />-Dcom.sun.management.jmxremote.ssl=false</p>
     *
     * <p>Then the constructor {@code EnvironmentSampler("127.0.0.1:9090")} connects to 127.0.0.1 on port 9090.</p>
     *
     * @param address The JMX address to the server, such as 127.0.0.1:9090.
     */
    public EnvironmentSampler(String address) {
        this.address = address;
    }

    /**
     * This method is ignored as no JMX connection is kept open.
     */
    @Override
    public void shutdown() {
    }

    /**
     * This method produces the following environment samples:
     *
     * <ul>
     *     <li>Operating system name</li>
     *     <li>Operating system version</li>
     *     <li>Number of available cores</li>
     *     <li>Total physical memory size</li>
     *     <li>JVM input configuration parameters</li>
     * </ul>
     *
     * @return The environment samples.
     */
    @Override
    public Map<String, Object> sample() {
        JMXConnector jmxc = null;
        String addressPrefix = address == null ? "" : address + ":";
        try {
            final OperatingSystemMXBean osBean;
            final RuntimeMXBean rtBean;
            if (address == null) {
                // The cast to the com.sun interface is needed for total physical memory. A JVM
                // whose bean is not of that type fails here.
                osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                rtBean = ManagementFactory.getRuntimeMXBean();
            } else {
                JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + address + "/jmxrmi");
                // The connection stays open until the finally block, since the proxies below call
                // through it.
                jmxc = JMXConnectorFactory.connect(url, null);

                MBeanServerConnection connection = jmxc.getMBeanServerConnection();
                osBean = ManagementFactory.newPlatformMXBeanProxy(
                        connection,
                        "java.lang:type=OperatingSystem",
                        OperatingSystemMXBean.class
                );
                rtBean = ManagementFactory.newPlatformMXBeanProxy(
                        connection,
                        "java.lang:type=Runtime",
                        RuntimeMXBean.class
                );
            }

            final String osName = osBean.getName();
            final String osVersion = osBean.getVersion();
            final int cores = osBean.getAvailableProcessors();
            final long memory = osBean.getTotalPhysicalMemorySize();
            // Input arguments are fetched once and copied before the connection closes.
            final List<String> jvmParams = new ArrayList<>(rtBean.getInputArguments());

            // Insertion order is kept, so callers see OS details first and JVM parameters numbered
            // from 0.
            Map<String, Object> samples = new LinkedHashMap<>();
            samples.put(addressPrefix + "os.name", osName);
            samples.put(addressPrefix + "os.version", osVersion);
            samples.put(addressPrefix + "cores", cores);
            samples.put(addressPrefix + "memory", memory);
            for (int i = 0; i < jvmParams.size(); i++) {
                samples.put(addressPrefix + "jvm.param." + i, jvmParams.get(i));
            }
            return samples;
        } catch (Exception e) {
            // Any failure, local or remote, is rethrown unchecked, and no partial map is returned.
            throw new RuntimeException(e);
        } finally {
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
