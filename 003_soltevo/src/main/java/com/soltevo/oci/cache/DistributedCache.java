package com.soltevo.oci.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Adds tenant scoping and per-entry TTLs to Cache. LK and A are the key and value types handed to
 * registered listeners. init() must run before any other method is called.
 */
public interface DistributedCache<K, V, LK, A> extends Cache<K, V> {

    /**
     * Initializes a {@link DistributedCache} based on the internal configured
     * properties. This does not include registration of listeners nor the
     * tenant Ids to use the caches with. This operation <b>must</b> be called
     * before the rest of the functions can be used.
     */
    void init() throws Exception;

    /**
     * Instructs the listener to maintain a copy of the cache locally on the
     * host.
     *
     * @param local Whether the listener should attach with a cache locally.
     * @return This cache.
     */
    DistributedCache<K, V, LK, A> withLocalStorage(boolean local);

    /**
     * Registers a listener on the cluster's cache.
     *
     * @param listener The listener to register.
     */
    void registerListener(DistributedCacheUpdateListener<LK, A> listener);

    /**
     * De-registers a listener on the cluster's cache.
     *
     * @param listener The listener to de-register.
     */
    void removeListener(DistributedCacheUpdateListener<LK, A> listener);

    /**
     * Fetches a value from the cache or provides null if the value is not
     * found in the cache
     *
     * @param tenantId The tenant Id to use for storage.
     * @param key      The key of the item to retrieve
     * @return The value of the item or null if not found.
     */
    V get(String tenantId, K key);

    /**
     * Fetches a value from the cache or returns an appropriate default value
     *
     * @param tenantId The tenant Id to use for retrieval.
     * @param key          The key of the item to retrieve
     * @param defaultValue Supplier to create a default value.
     * @return The value of the item from the cache or the default value if
     * not found in the cache.
     */
    default V getOrDefault(String tenantId, K key, Supplier<V> defaultValue) {
        // As in Cache, a miss runs the supplier without storing its result, so each miss for this
        // tenant and key calls it again.
        V result = get(tenantId, key);
        if (result == null) {
            result = defaultValue.get();
        }
        return result;
    }

    /**
     * Stores a value in the cache with the given TTL for the default tenant.
     *
     * @param key     The key to store the value at.
     * @param value   The actual value to store in the cache.
     * @param ttl     The ttl to use for insertion.
     * @param ttlUnit Units for the TTL.
     */
    void put(K key, V value, long ttl, TimeUnit ttlUnit);

    /**
     * Stores a value in the cache with the TTL previously defined for the
     * cache.
     *
     * @param tenantId The tenant Id to use for storage.
     * @param key      The key to store the value at.
     * @param value    The actual value to store in the cache.
     */
    void put(String tenantId, K key, V value);

    /**
     * Stores a value in the cache with the given TTL.
     *
     * @param tenantId The tenant Id to use for storage.
     * @param key      The key to store the value at.
     * @param value    The actual value to store in the cache.
     * @param ttl      The ttl to use for insertion.
     * @param ttlUnit  Units for the TTL.
     */
    void put(String tenantId, K key, V value, long ttl, TimeUnit ttlUnit);

    /**
     * This is a convenience for putting multiple items at once into the cache.
     * This is optional to implement with a default implementation that just
     * calls individual puts for each item in the map.
     *
     * @param valueMap map of values to put into the cache.
     */
    @Override
    default void putAll(Map<K, V> valueMap) {
        // The method reference resolves to the two-argument put. Each entry therefore uses the
        // cache's configured TTL, not an explicit one.
        valueMap.forEach(this::put);
    }

    /**
     * This is a convenience for putting multiple items at once into the cache.
     * This is optional to implement with a default implementation that just
     * calls individual puts for each item in the map.
     *
     * @param valueMap  map of values to put into the cache.
     * @param ttl      The ttl to use for insertion.
     * @param ttlUnit  Units for the TTL.
     */
    default void putAll(Map<K, V> valueMap, long ttl, TimeUnit ttlUnit) {
        // The same ttl and unit go to every entry, each stored through the default-tenant put.
        // This is not one atomic step, so a failure keeps the entries already stored.
        valueMap.forEach((k,v) -> this.put(k,v, ttl, ttlUnit));
    }

    /**
     * This is a convenience for putting multiple items at once into the cache.
     * This is optional to implement with a default implementation that just
     * calls individual puts for each item in the map.
     *
     * @param tenantId The tenant Id to use for storage.
     * @param valueMap map of values to put into the cache.
     */
    default void putAll(String tenantId, Map<K, V> valueMap) {
        // Every entry is stored under the one tenant given, using the cache's configured TTL.
        valueMap.forEach((key, value) -> this.put(tenantId, key, value));
    }

    /**
     * This is a convenience for putting multiple items at once into the cache.
     * This is optional to implement with a default implementation that just
     * calls individual puts for each item in the map.
     *
     * @param tenantId The tenant Id to use for storage.
     * @param valueMap  map of values to put into the cache.
     * @param ttl      The ttl to use for insertion.
     * @param ttlUnit  Units for the TTL.
     */
    default void putAll(String tenantId, Map<K, V> valueMap, long ttl, TimeUnit ttlUnit) {
        // Combines an explicit tenant with one shared TTL for all entries. Puts run one at a time.
        valueMap.forEach((k,v) -> this.put(tenantId, k,v, ttl, ttlUnit));
    }

    /**
     * Deletes a value from the cache storing only on a single item key in the
     * cache.
     *
     * @param tenantId The tenant Id to use for retrieval.
     * @param key      The key of the item in the cache
     */
    void invalidate(String tenantId, K key);

    /**
     * Delete multiple items from the cache
     *
     * @param tenantId The tenant Id the keys belong to.
     * @param keys The set of keys to invalidate.
     */
    default void invalidateAll(String tenantId, Iterable<K> keys) {
        // Invalidates one key at a time within the tenant. If one call fails, the keys already
        // removed stay removed.
        keys.forEach((key) -> invalidate(tenantId, key));
    }

    /**
     * Delete all items from the cache for the tenant.
     *
     * @param tenantId The tenant Id whose items are deleted.
     */
    default void invalidateAll(String tenantId) {
        // The key list from allKeys is taken before any invalidation. Keys added for the tenant
        // after that are not removed.
        invalidateAll(tenantId, allKeys(tenantId));
    }

    /**
     * Returns the number of elements currently in the cache for the given
     * tenant Id.
     *
     * @param tenantId The tenant Id to count for.
     * @return The tenant size of the cache.
     */
    long size(String tenantId);

    /**
     * Provides a list of all active keys in the cache for the given tenant Id.
     *
     * @param tenantId The tenant Id to list keys for.
     * @return A list of all active keys in the cache.
     */
    List<K> allKeys(String tenantId);

}
