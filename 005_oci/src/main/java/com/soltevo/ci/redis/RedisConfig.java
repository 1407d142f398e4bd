/*
 * Holds the cache type and cluster node list for a Redis client. Instances come only from Builder,
 * which reads the node setting at build time.
 */
package com.soltevo.ci.redis;

import com.soltevo.oci.properties.ContainerInjectedProperties;

/**
 * Connection settings of a Redis cluster client. The cluster nodes come from the setting
 * redis.cluster.nodes (environment REDIS_CLUSTER_NODES), a comma-separated host:port list.
 */
public class RedisConfig {

    public static final String CLUSTER_NODES_PROPERTY = "redis.cluster.nodes";
    /**
     * Used when neither the property nor the environment gives a value: a single node on the local
     * host.
     */
    public static final String DEFAULT_CLUSTER_NODES = "127.0.0.1:7001";

    private final RedisCacheType cacheType;
    private final String clusterNodes;

    private RedisConfig(RedisCacheType cacheType, String clusterNodes) {
        this.cacheType = cacheType;
        this.clusterNodes = clusterNodes;
    }

    public String getClusterNodes() {
        return clusterNodes;
    }

    public static class Builder {
        private RedisCacheType cacheType;

        public Builder setCacheType(RedisCacheType cacheType) {
            this.cacheType = cacheType;
            return this;
        }

        /**
         * Reads the setting on each build, so a change to the system property affects only configs
         * built afterwards. The cache type may be left null.
         */
        public RedisConfig build() {
            return new RedisConfig(cacheType,
                    ContainerInjectedProperties.getString(CLUSTER_NODES_PROPERTY, DEFAULT_CLUSTER_NODES));
        }
    }

}
