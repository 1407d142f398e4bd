/*
 * Takes one snapshot of host and JVM metrics per sample() call: CPU load, physical and virtual
 * memory, heap and non-heap usage, garbage collection time and thread count, returned in a map
 * sorted by key. The per-collector GC entries, total GC time and process CPU usage are deltas
 * since the previous call. To compute them, the instance keeps the last cumulative readings in its
 * fields. On the first call there is no earlier reading, so those values cover the time since JVM
 * start.
 */
package com.soltevo.oci.profiler;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CpuMemorySampler implements Sampler {

  public static final String SYSTEM_CPU_USAGE = "System CPU usage";
  public static final String PROCESS_CPU_USAGE = "Process CPU usage";
  public static final String TOTAL_SYSTEM_MEMORY_SIZE = "Total system memory size";
  public static final String USED_SYSTEM_MEMORY_SIZE = "Used system memory size";
  public static final String USED_SYSTEM_MEMORY_PERCENT = "Used system memory percent";
  public static final String SYSTEM_VIRTUAL_MEMORY_PERCENT = "System virtual memory size";
  public static final String HEAP_MEMORY_USAGE_USED_SIZE = "Heap used size";
  public static final String HEAP_MEMORY_USAGE_COMMITTED_SIZE = "Heap committed size";
  public static final String NON_HEAP_MEMORY_USAGE_USED_SIZE = "Non heap used size";
  public static final String NON_HEAP_MEMORY_USAGE_COMMITTED_SIZE = "Non heap committed size";
  public static final String GARBAGE_COLLECTION_TIME = "Garbage collection time";
  public static final String THREAD_COUNT = "Thread count";

  private final OperatingSystemMXBean osBean;
  private final MemoryMXBean memoryBean;
  private final ThreadMXBean threadBean;
  private final List<GarbageCollectorMXBean> garbageCollectorMXBeans;
  private final RuntimeMXBean runtimeBean;

  /**
   * Sum of all collectors' cumulative collection times at the previous sample, in ms. It starts at
   * 0, so the first reported GC time is the total since start.
   */
  private long prevGcTime = 0;
  /**
   * Last cumulative collection time per collector, keyed as "GC:" plus the collector name.
   */
  private Map<String, Long> prevGc = new HashMap<String, Long>();

  /**
   * Process CPU time and JVM uptime in ms at the previous getProcessCpuUsage call. They stay null
   * until the first call, which switches that method to its since-start branch.
   */
  private Long processCpuTime;
  private Long processUpTime;

  public CpuMemorySampler() {
    osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    memoryBean = ManagementFactory.getMemoryMXBean();
    threadBean = ManagementFactory.getThreadMXBean();
    garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
    runtimeBean = ManagementFactory.getRuntimeMXBean();
  }

  @Override
  public void shutdown() {
  }

  @Override
  public Map<String, Object> sample() {

    MemoryUsage heapMemoryUsage = memoryBean.getHeapMemoryUsage();
    MemoryUsage nonHeapMemoryUsage = memoryBean.getNonHeapMemoryUsage();

    Map<String, Object> profileData = new TreeMap<String, Object>();

    long curGcTime = 0;
    // Each collector reports its time since the last sample. For example, readings of 120 ms and
    // then 150 ms report 120 and then 30. A collector seen for the first time has no previous
    // entry, so it reports its full cumulative time.
    for (GarbageCollectorMXBean garbageCollectorMXBean : garbageCollectorMXBeans) {
      long t = garbageCollectorMXBean.getCollectionTime();
      curGcTime += t;
      String k = "GC:" + garbageCollectorMXBean.getName();
      Long prev = prevGc.get(k);
      prevGc.put(k, t);
      if (prev != null) {
        t -= prev;
      }
      profileData.put(k, t);
    }
    long gcTimeDiff = curGcTime - prevGcTime;
    prevGcTime = curGcTime;

    profileData.put(SYSTEM_CPU_USAGE, getSystemCpuUsage());
    profileData.put(PROCESS_CPU_USAGE, getProcessCpuUsage());
    profileData.put(TOTAL_SYSTEM_MEMORY_SIZE, osBean.getTotalPhysicalMemorySize());
    profileData.put(USED_SYSTEM_MEMORY_SIZE, osBean.getTotalPhysicalMemorySize() - osBean.getFreePhysicalMemorySize());
    profileData.put(USED_SYSTEM_MEMORY_PERCENT, getSystemMemoryUsedPercent());
    profileData.put(SYSTEM_VIRTUAL_MEMORY_PERCENT, osBean.getCommittedVirtualMemorySize());
    profileData.put(HEAP_MEMORY_USAGE_USED_SIZE, heapMemoryUsage.getUsed());
    profileData.put(HEAP_MEMORY_USAGE_COMMITTED_SIZE, heapMemoryUsage.getCommitted());
    profileData.put(NON_HEAP_MEMORY_USAGE_USED_SIZE, nonHeapMemoryUsage.getUsed());
    profileData.put(NON_HEAP_MEMORY_USAGE_COMMITTED_SIZE, nonHeapMemoryUsage.getCommitted());
    profileData.put(GARBAGE_COLLECTION_TIME, gcTimeDiff);
    profileData.put(THREAD_COUNT, threadBean.getThreadCount());

    return profileData;
  }

  private double getProcessCpuUsage() {

    // getProcessCpuTime is in nanoseconds, so dividing by 1,000,000 puts it in ms, the unit of
    // getUptime. For example, 500 ms of CPU over 1000 ms of uptime gives 0.5, which becomes 50.
    // CPU time adds up over all threads, so the result can exceed 100 on several cores.
    long _processCpuTime = osBean.getProcessCpuTime() / 1000000L;
    long _processUpTime = runtimeBean.getUptime();
    double value = -1;
    if (processCpuTime == null) {
      value = ((double) _processCpuTime) / _processUpTime;
    }
    else {
      long diffCpuTime = _processCpuTime - processCpuTime;
      long diffUpTime = _processUpTime - processUpTime;
      value = ((double) diffCpuTime) / diffUpTime;
    }

    value *= 100;
    value = Math.round(value);

    processCpuTime = _processCpuTime;
    processUpTime = _processUpTime;
    return value;

  }

  private double getSystemCpuUsage() {

    // getSystemCpuLoad returns a fraction from 0.0 to 1.0, so 0.237 becomes 24. A negative value,
    // returned when the load is unavailable, stays negative.
    return Math.round(osBean.getSystemCpuLoad() * 100);
  }

  private double getSystemMemoryUsedPercent() {

    // Used memory is total minus free. For example, 16 GB total with 4 GB free gives 0.75, which
    // is reported as 75.
    double value = ((double) (osBean.getTotalPhysicalMemorySize() - osBean.getFreePhysicalMemorySize()))
        / osBean.getTotalPhysicalMemorySize();

    return Math.round(value * 100);
  }
}
