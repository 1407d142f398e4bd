/*
 * Tenant-aware cache contract built on Cache, with optional local storage, connection listening,
 * and update listeners typed by K1 and V1. The default bulk methods loop over the single-entry put
 * and invalidate calls, so implementations only need to supply the per-key operations.
 */
package com.soltevo.oci.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public interface DistributedCache<K, V, K1, V1> extends Cache <K,V>{
    void init() throws Exception;

    DistributedCache<K, V, K1, V1> withLocalStorage(boolean localStorage);

    DistributedCache<K, V, K1, V1> withConnectionListener(boolean connectionListener);

    void registerListener(DistributedCacheUpdateListener<K1, V1> listener);
    void removeListener(DistributedCacheUpdateListener<K1, V1> listener);

    V get(String tenantId, K key);
    /**
     * The supplier's value is returned to the caller but is not stored in the cache.
     */
    default V getOrDefault(String tenantId, K key, Supplier<V> supplier) {
        V result = get(tenantId, key);
        if (result == null) {
            result = supplier.get();
        }
        return result;
    }
    void put(K key, V result, long expires, TimeUnit expiresUnit);
    void put(String tenantId, K key, V result);
    void put(String tenantId, K key, V result, long expires, TimeUnit expiresUnit);

    @Override
    default void putAll(Map<K, V> valueMap) {
        // Each entry goes to the two-argument put, with no tenant and no expiry.
        valueMap.forEach(this::put);
    }

    default void putAll(Map<K, V> valueMap, long expires, TimeUnit expiresUnit) {
       valueMap.forEach((k,v)->this.put(k, v,expires, expiresUnit));
   }

    default void putAll(String tenantId, Map<K, V> valueMap) {
        valueMap.forEach((k,v)->this.put(tenantId, k, v));
    }

    default void putAll(String tenantId, Map<K, V> valueMap, long expires, TimeUnit expiresUnit) {
        valueMap.forEach((k,v)->this.put(tenantId, k, v, expires, expiresUnit));
    }

    void invalidate(String tenantId, K key);
    default void invalidateAll(String tenantId, Iterable<K> keys) {
        keys.forEach(key-> invalidate(tenantId, key));
    }

    /**
     * First lists the tenant's keys with allKeys, then invalidates each key in turn.
     */
    default void invalidateAll(String tenantId) {
        invalidateAll(tenantId, allKeys(tenantId));
    }

    long size(String tenantId);

    List<K> allKeys(String tenantId);
}
