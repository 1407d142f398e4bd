package com.soltevo.oci.cache;

import java.util.concurrent.Future;

/**
 * In AbstractKafkaReadThroughCache, a null from getFromSource caches nothing, so get returns null
 * and looks the key up again next time. Passing true to asSourceOfTruth makes misses load under a
 * per-key distributed lock.
 */
public interface ReadThroughCache<K, V> extends Cache<K, V> {

	/**
	 * Directly get the value in the source of truth that maps to the given key.
	 * 
	 * @param key
	 *			The key.
	 * @return the source of truth value to the given key or null if there is no such key.
	 * @throws Exception if there is an error looking up the value.
	 */
	public V getFromSource(K key) throws Exception;
	
	/**
	 * Specify whether this cache is the source of truth.
	 * 
	 * @param isSourceOfTruth
	 *			true indicates that this cache is the source of truth; false indicates another system is the source of truth.
	 * @return this cache instance.
	 */
	public ReadThroughCache<K, V> asSourceOfTruth(boolean isSourceOfTruth);
	
	/**
	 * Asynchronously get the value mapped to the given key. 
	 * 
	 * @param key key to pull value for.
	 * @return Future of the value data, or a Future that returns the value already loaded from the 
	 * fast lookup cache. 
	 */
	public Future<V> getAsynch(final String key);
	
}
