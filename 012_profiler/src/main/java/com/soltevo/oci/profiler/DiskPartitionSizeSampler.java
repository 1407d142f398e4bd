package com.soltevo.oci.profiler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DiskPartitionSizeSampler implements Sampler {
    public static final String TOTAL_PARTITION_SIZE = "Total Partition Size";
    public static final String FREE_PARTITION_SIZE = "Free Partition Size";
    public static final String USABLE_PARTITION_SIZE = "Usable Partition Size";

    private String profileItemName;
    private String pathname;

    /**
     * This constructor creates a sampler that captures partition used sizes.
     *
     * @param profileItemName The profile item name.
     * @param pathname        The pathname to size.
     */
    public DiskPartitionSizeSampler(String profileItemName, String pathname) {
        this.profileItemName = profileItemName;
        this.pathname = pathname;
    }

    /**
     * This constructor creates a sampler that captures partition sizes.
     *
     * @param pathname The pathname for the partition to size.
     */
    public DiskPartitionSizeSampler(String pathname) {
        this.profileItemName = null;
        this.pathname = pathname;
    }

    @Override
    public void shutdown() {
        // nothing to do on shutdown
    }

    @Override
    public Map<String, Object> sample() {
        // retrieve the partition size
        Map<String, Object> profileData = new HashMap<>();
        File partition = new File(pathname);
        // With no item name, all three partition figures are reported under fixed keys.
        if (profileItemName == null) {
            profileData.put(TOTAL_PARTITION_SIZE, partition.getTotalSpace());
            profileData.put(FREE_PARTITION_SIZE, partition.getFreeSpace());
            profileData.put(USABLE_PARTITION_SIZE, partition.getUsableSpace());
        } else {
            // Reports used bytes as total minus free. For example, 500 GB total and 120 GB free
            // gives 380 GB.
            profileData.put(profileItemName, partition.getTotalSpace() - partition.getFreeSpace());
        }
        return profileData;
    }
}
