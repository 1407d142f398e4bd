package com.soltevo.oci.cache;

/**
 * In AbstractKafkaWriteThroughCache, put and invalidate call writeToSource or removeFromSource
 * first, inside the per-key lock. The NoWriteThrough methods skip both the source and the lock.
 */
public interface WriteThroughCache<K, V> extends ReadThroughCache<K, V> {
	
	/**
	 * Write the given key and value to the source of truth.
	 * 
	 * @param key
	 *			The key to write.
	 * @param value
	 *			The value to write.
	 * @throws Exception
	 *			if an error occurs.
	 */
	public void writeToSource(K key, V value) throws Exception;

	/**
	 * Write the given data into this cache without writing through to the source. This is
	 * not meant for general use and should be used with caution.
	 * 
	 * @param key
	 *			The key to write.
	 * @param value
	 *			The value to write.
	 */
	public void putNoWriteThrough(String key, V value);
	
	/**
	 * Remove the given key and value in the source of truth.
	 * 
	 * @param key
	 *			The key to remove.
	 * @throws Exception
	 *			if an error occurs.
	 */
	public void removeFromSource(K key) throws Exception;
	
	/**
	 * Invalidate the cache value for the given key without trying to write through to the source of truth.
	 * This is not meant for general use and should be used with caution.
	 * 
	 * @param key
	 *			The key to invalidate.
	 */
	public void invalidateNoWriteThrough(String key);
	
}
