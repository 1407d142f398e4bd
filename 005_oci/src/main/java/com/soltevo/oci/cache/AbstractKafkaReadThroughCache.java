package com.soltevo.oci.cache;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.soltevo.oci.events.EventAction;
import com.soltevo.oci.events.KeyedEvent;
import com.soltevo.oci.synch.DistributedSynchronousTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Kafka based read-through cache that can act as the source of truth for a dataset.
 * When cached data is not found locally read it from the source of truth, update locally and then notify others.
 * 
 *
 * @param <V>
 *		The value data type.
 * @param <E>
 *		The event data type.
 */
public abstract class AbstractKafkaReadThroughCache<V, E extends KeyedEvent<V>> extends AbstractKafkaCache<V, E> implements ReadThroughCache<String, V> {

	/**
	 * Longest wait for the per-key distributed lock taken by get, put and invalidate: 15 seconds
	 * with DEFAULT_TIME_UNIT.
	 */
	public static final long DEFAULT_LOCK_WAIT = 15L;
	public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;
		
	/**
	 * Holds at most one pending asynchronous load per key. The loading task removes its own entry
	 * when it finishes, so a later miss starts a fresh load.
	 */
	private Map<String, Future<V>> getRequests = new ConcurrentHashMap<>();
	private Object requestLock = new Object();
	/**
	 * Daemon threads, so queued loads never keep the JVM alive. cleanUp stops them with
	 * shutdownNow.
	 */
	private ExecutorService executors = new ThreadPoolExecutor(5, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactoryBuilder().setNameFormat(String.format("%s_cache_request_thread_", this.getCacheTopic())).setDaemon(true).build());
	private boolean isSourceOfTruth = false;
		
	@Override
	public void cleanUp() {
		logger.info("Shutting down readthrough cache executor service");
		this.executors.shutdownNow();
		super.cleanUp();
	}
		
	@Override
	public ReadThroughCache<String, V> asSourceOfTruth(boolean isSourceOfTruth) {
		this.isSourceOfTruth = isSourceOfTruth;
		return this;
	}

	/**
	 * Get the data for the given key. Checks local cache first then the source of truth if
	 * needed. If the cache is the source of truth then a distributed lock will be acquired
	 * to avoid race conditions with multiple nodes actually reading from the source of truth
	 * to populate the cache.
	 * 
	 * @param key
	 *			The key.
	 * @return the value or null if no such value exists for the given key.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public V get(String key) {
		V value = super.get(key);
		
		if(value == null) {
			//Cache miss so find the key from the source of truth then
			try {
				// Only a source-of-truth node takes the distributed lock on a miss. Other nodes
				// read the source directly and never lock.
				if(this.isSourceOfTruth) {
					// The lock name is built from the topic and the key. A load therefore cannot
					// interleave with a put or invalidate of the same key on any node.
					DistributedSynchronousTask updateTask = this.getUpdateTaskForKey(key);
					
					//Ensure that the source of truth was loaded exclusively
					value = updateTask.execute(() -> {
						V sourceValue = this.getFromSource(key);
						//Cache the loaded value if there is one
						if(sourceValue != null) {
							// This uses the parent put, not this class's put, because this class's
							// put would ask for the same per-key lock while it is already held.
							super.put(key, sourceValue);
						}
						return sourceValue;
					}, DEFAULT_LOCK_WAIT, DEFAULT_TIME_UNIT);
				}
				else {
					//Not the source of truth so just find the source and replicate locally
					value = this.getFromSource(key);
						// A null from the source caches nothing, so every later get for that key
						// goes back to the source.
						if(value != null) {
							//Store locally and notify the listeners of the update
							super.putInternal(key, value);
							this.notifyListeners(key, value, EventAction.UPDATE);
						}
					
				}
			}
			catch(Exception e) {
				// Any failure, including a lock wait timeout, reaches the caller as an unchecked
				// exception naming the key.
				throw new RuntimeException(String.format("Failed to get the value for %s", key), e);
			}
		}
		return value;
	}
	
	@Override
	public Future<V> getAsynch(String key) {
		// Checked twice, once outside and once inside requestLock, so concurrent callers for the
		// same key share one Future.
		V value = super.get(key);
		if(value == null) {
			Future<V> future = this.getRequests.get(key);
			if(future == null) {
				synchronized(this.requestLock) {
					future = this.getRequests.get(key);
					if(future == null) {
						//Keeps the task from finishing (and removing its request) before it has been registered
						CountDownLatch latch = new CountDownLatch(1);
						try {
							// The task is submitted before it is registered in getRequests. The
							// latch keeps its finally-block removal from running before the put
							// below.
							future = this.executors.submit(() -> {
								try {
									latch.await();
									V theVal = this.get(key);
									return theVal;
								}
								catch(Exception e) {
									// A failed load is logged and completes with null instead of
									// an ExecutionException.
									logger.error(String.format("Failed to load value for key %s from source of truth", key), e);
									return null;
								}
								finally {
									this.getRequests.remove(key);
								}
							});
							this.getRequests.put(key, future);
							return future;
						}
						finally {
							// This runs in a finally block, so the task is always released even if
							// registering it throws.
							latch.countDown();
						}
					}
				}
			}
			return future;
		}
		// A local hit returns an already completed Future without using the executor.
		return new ImmediateFuture(value);
	}
	
	/**
	 * Already complete and cannot be cancelled. Both get variants return at once and ignore any
	 * timeout.
	 */
	protected class ImmediateFuture implements Future<V> {
		private V value;
		public ImmediateFuture(V value) {
			this.value = value;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return true;
		}

		@Override
		public V get() throws InterruptedException, ExecutionException {
			return this.value;
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return this.value;
		}
		
	}

	@Override
	public void put(String key, V value) {
		//Lock on the key to allow only one call, local or remote, to update at a time
		try {
			DistributedSynchronousTask updateTask = this.getUpdateTaskForKey(key);
			
			updateTask.execute(() -> {
				super.put(key, value);
			}, DEFAULT_LOCK_WAIT, DEFAULT_TIME_UNIT);
		}
		catch(Exception e) {
			throw new RuntimeException(String.format("Failed to update the value for %s", key), e);
		}
	}
	
	@Override
	public boolean put(String key, V value, long wait, TimeUnit timeUnit) {
		//Lock on the key to allow only one call, local or remote, to update at a time
		try {
			DistributedSynchronousTask updateTask = this.getUpdateTaskForKey(key);
			
			return (boolean) updateTask.execute(() -> {
				return super.put(key, value, wait, timeUnit);
			}, DEFAULT_LOCK_WAIT, DEFAULT_TIME_UNIT);
		}
		catch(Exception e) {
			throw new RuntimeException(String.format("Failed to update the value for %s", key), e);
		}
	}

	@Override
	public void invalidate(String key) {
		//Lock on the key to allow only one call, local or remote, to update at a time
		try {
			DistributedSynchronousTask updateTask = this.getUpdateTaskForKey(key);
			
			updateTask.execute(() -> {
				super.invalidate(key);
			}, DEFAULT_LOCK_WAIT, DEFAULT_TIME_UNIT);
		}
		catch(Exception e) {
			throw new RuntimeException(String.format("Failed to invalidate the value for %s", key), e);
		}
	}

	@Override
	public boolean invalidate(String key, long wait, TimeUnit timeUnit) {
		//Lock on the key to allow only one call, local or remote, to update at a time
		try {
			DistributedSynchronousTask updateTask = this.getUpdateTaskForKey(key);
			
			return (boolean) updateTask.execute(() -> {
				return super.invalidate(key, wait, timeUnit);
			}, DEFAULT_LOCK_WAIT, DEFAULT_TIME_UNIT);
		}
		catch(Exception e) {
			throw new RuntimeException(String.format("Failed to invalidate the value for %s", key), e);
		}
	}
	
	/**
	 * Example: topic CACHE_EXTENDED_DATA and key "t1" give the lock name "CACHE_EXTENDED_DATA_t1".
	 * A new task object is made on every call.
	 */
	protected DistributedSynchronousTask getUpdateTaskForKey(String key) {
		String lockName = String.format("%s_%s", this.getCacheTopic().name(), key);
		return new DistributedSynchronousTask(lockName);
	}
	
	@Override
	protected Map<String, String> getCacheKafkaConsumerConfig() {
		Map<String, String> config = Maps.newHashMap();
		
		//By default the consumer uses LATEST. Don't change for read-through
		config.put("auto.offset.reset", "latest");
		
		return config;
	}
	
	@Override
	public void init(boolean notifyDuringInitialization) throws Exception {
		super.init(notifyDuringInitialization);
		// Marked initialized as soon as the parent init returns, because entries are filled on
		// demand.
		this.markInitialized();
	}

}
