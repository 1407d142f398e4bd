package com.soltevo.oci.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Key-value store where a null from get means the key is absent. A stored null cannot be told
 * apart from a missing entry.
 */
public interface Cache<K, V> {

    /**
     * Returns a string ID that can be used to identify the cache by name. This
     * ID is only used as information and is not guaranteed to be a real key
     * within other components of the system.
     *
     * @return String representation cache ID.
     */
    String getCacheId();

    /**
     * Fetches a value from the cache or provides null if the value is not found
     * in the cache
     *
     * @param key The key of the item to retrieve
     * @return The value of the item or null if not found.
     */
    V get(K key);

    /**
     * Fetches a value from the cache or returns an appropriate default value
     *
     * @param key          The key of the item to retrieve
     * @param defaultValue Supplier to create a default value.
     * @return The value of the item from the cache or the default value if
     * not found in the cache.
     */
    default V getOrDefault(K key, Supplier<V> defaultValue) {
        // The default is returned but not put into the cache, so the supplier runs again on the
        // next miss.
        V result = get(key);
        if (result == null) {
            result = defaultValue.get();
        }
        return result;
    }

    /**
     * Stores a value in the cache with the TTL previously defined for the
     * cache.
     *
     * @param key   The key to store the value at.
     * @param value The actual value to store in the cache.
     */
    void put(K key, V value);

    /**
     * This is a convenience for putting multiple items at once into the cache.
     * This is optional to implement with a default implementation that just
     * calls individual puts for each item in the map.
     *
     * @param valueMap map of values to put into the cache.
     */
    default void putAll(Map<K, V> valueMap) {
        // Entries are put one at a time, not as one atomic step. If one put fails, the earlier
        // entries stay stored.
        valueMap.forEach(this::put);
    }

    /**
     * Deletes a value from the cache storing only on a single item key in the
     * cache.
     *
     * @param key The key of the item in the cache
     */
    void invalidate(K key);

    /**
     * Delete multiple items from the cache
     *
     * @param keys The set of keys to invalidate.
     */
    default void invalidateAll(Iterable<K> keys) {
        // Keys are invalidated one at a time. If one call fails, the keys already removed stay
        // removed.
        keys.forEach(this::invalidate);
    }

    /**
     * Delete all items from the cache.
     *
     */
    default void invalidateAll() {
        // Relies on asMap() exposing its key set. An implementation whose map supports only get
        // must override this. Keys added while the loop runs may survive it.
        invalidateAll(asMap().keySet());
    }

    /**
     * Returns the number of elements currently in the cache.
     *
     * @return The size of the cache.
     */
    long size();

    /**
     * Returns a map representation of the cache. This is optional. Minimally
     * is supports the get operation supported by the rest of the Cache methods.
     * It could provide full map functionality. The caller should be careful
     * about what functions are called.
     *
     * @return The map representation of the cache.
     */
    ConcurrentMap<K, V> asMap();

    /**
     * Triggers cleanup of the cache. The function is optional.
     */
    void cleanUp();

}
