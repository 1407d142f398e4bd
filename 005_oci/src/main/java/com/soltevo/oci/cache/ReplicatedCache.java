package com.soltevo.oci.cache;

import java.util.concurrent.TimeUnit;

/**
 * Thread-safe distributed cache that replicates events to all
 * cluster nodes.
 * 
 * Recreates the operations available in ConcurrentMap except for 
 * those that operate over the entire map/collection of data.
 *  
 */
public interface ReplicatedCache<K, V> extends Cache<K, V> {

	/** 
	 * Extended attribute to check if node has a non-null shard ID attached.
	 */
	public static final String SHARD_ID_EXTENSION = "SHARD_ID";

	/**
	 * Initialize all aspects of the cache except the heart beat.
	 * 
	 * @throws Exception
	 *				If any problems occur during the initialization.
	 * @see #init(boolean)
	 */
	public void init() throws Exception;

	/**
	 * Initialize all aspects of the cache. The behavior of this method is dependent 
	 * on the precise characteristics/implementation of the cache. There is no guarantee 
	 * that the init method can be called only once. 
	 * 
	 * If this cache uses distributed heartbeats then it must be initialized exactly once
	 * on each node in/using the cache.
	 * 
	 * @param enableHeartbeat
	 *			Indicates whether the node should send out it's own heartbeats to the rest of the cluster indicating that
	 *			the node and this cache are online.
	 * @throws Exception
	 *				If any problems occur during the initialization.
	 */
	public void init(boolean enableHeartbeat) throws Exception;

	/**
	 * Set a logic shard ID for this cache and return this cache instance. If not set, or set to null, then this instance
	 * will be considered part of the entire cache and involved in all aspects of the cache. Cache instances 
	 * with the same shard ID are assumed to be mutually exclusive so the majority of data will not replicate between
	 * these instances.
	 * 
	 * @param shardId
	 *			The shard ID of this instance. Null can be used.
	 * @return This cache instance.
	 */
	public ReplicatedCache<K, V> withShardId(String shardId);

	/**
	 * Method used to signal whether this instance will build heartbeats or not. It is up to the concrete implementation
	 * of this cache to determine what this means.
	 * 
	 * @param heartbeatsEnabled
	 *			true indicates that this cache will generate heartbeats or otherwise indicate its online state; false indicates
	 *			that that state of this cache will be maintained through other means and the cache will assumed to always be online.
	 * @return this cache instance.
	 */
	public ReplicatedCache<K, V> withHeartbeats(boolean heartbeatsEnabled);

	/**
	 * @return true if this cache enables heartbeats; false if it does not.
	 */
	public boolean heartbeatsEnabled();

	/**
	 * Check if the cache has been initialized. 
	 * @return true if init() has been called and complete; false if not.
	 */
	public boolean isInitialized();

	/**
	 * Wait for the cache to initialize, {@link #init()} has finished.
	 * 
	 * @param timeout
	 *			The max time to wait for cache to initialize.
	 * @param timeUnit
	 *			The time unit to used to interpret the 'timeout' parameter.
	 * @return true if the cache initialized during the max time; false if it did not.
	 */
	public boolean isInitialized(long timeout, TimeUnit timeUnit);

	/**
	 * Check if this singleton is shutdown or not. 
	 * @return true if the singleton if shutdown; false otherwise.
	 */
	public boolean isShutdown();

	/**
	 * Register a listener to receive callbacks when key/value pairs are updated in this cache.
	 * @param listener listener to receive callbacks.
	 */
	public void registerListener(CacheUpdateListener<K, V> listener);

	/**
	 * Remove the given listener from this cache so that it no longer receives callbacks.
	 * @param listener listener to remove.
	 */
	public void removeListener(CacheUpdateListener<K, V> listener);

	/**
	 * Returns true if this cache is online and available. That is, it is 
	 * initialized and has heartbeats enabled and its state is online (see 
	 * the state management methods). Used to check if the in-memory copy of the data in
	 * the cache is reliable or not.
	 * 
	 * @return true if cache is online; false if not.
	 */
	public boolean isOnline();
	
	/**
	 * Wait for the cache to come online.
	 * 
	 * @param timeout
	 *			The max time to wait for cache to come online.
	 * @param timeUnit
	 *			The time unit to used to interpret the 'timeout' parameter.
	 * @return true if the cache was online by the end of the timeout; false if not.
	 */
	public boolean isOnline(long timeout, TimeUnit timeUnit);

	/**
	 * Update the given value for the given key with an expire time.
	 * @param key The key to update.
	 * @param value The value to set.
	 * @param wait The time to wait for the operation to complete. Will likely be ignored in the case of the backing cache not requiring a blocking call.
	 * @param timeUnit The wait time unit
	 * @return true if completed within the allotted time; false if not.
	 */
	public boolean put(K key, V value, long wait, TimeUnit timeUnit);

	/**
	 * Invalidate the key/value pair mapped to the given key.
	 * 
	 * @param key key of the cache value to invalidate.
	 * @param wait The time to wait for the operation to complete. Will likely be ignored in the case of the backing cache not requiring a blocking call.
	 * @param timeUnit The wait time unit
	 * @return true if completed within the allotted time; false if not.
	 */
	public boolean invalidate(K key, long wait, TimeUnit timeUnit);
	
	/**
	 * This interface is deprecated. Use {@link com.soltevo.oci.cache.CacheUpdateListener} instead.
	 * 
	 * Cache listener to receive callbacks when updates are made to a ReplicatedCache. 
	 * 
	 * @deprecated
	* 
	* @param <K>
	*			The key type.
	* @param <V>
	*			The value type.
	 */
	@Deprecated
	public static interface CacheUpdateListener<K, V> extends com.soltevo.oci.cache.CacheUpdateListener<K, V> {
	}
	
}
