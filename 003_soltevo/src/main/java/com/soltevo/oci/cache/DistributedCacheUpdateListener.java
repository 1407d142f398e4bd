package com.soltevo.oci.cache;

/**
 * K and A match the LK and A type parameters of the DistributedCache it registers with.
 */
public interface DistributedCacheUpdateListener<K, A> {

    /**
     * Callback function that is notified when a cache entry is locally modified
     * via the DistributedCache.
     *
     * @param key      The key being modified in the collection.
     * @param newValue The new value of the entry after the modification.
     */
    void cacheModifiedCallback(K key, A newValue);

}
