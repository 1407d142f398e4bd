package com.soltevo.oci.cache;

import com.soltevo.oci.events.KeyedEvent;
import com.soltevo.oci.synch.DistributedSynchronousTask;

import java.util.concurrent.TimeUnit;

/**
 * Kafka based write-through cache that acts as the source of truth for a dataset. Local operations write through to source
 * of truth first before updating locally and notifying other nodes.
 */
public abstract class AbstractKafkaWriteThroughCache<V, E extends KeyedEvent<V>> extends AbstractKafkaReadThroughCache<V, E> implements WriteThroughCache<String, V> {
	
	@Override
	public void put(String key, V value) {
		//Lock on the key to allow only one call, local or remote, to update at a time
		try {
			DistributedSynchronousTask updateTask = this.getUpdateTaskForKey(key);
			
			// The source is written first. If writeToSource throws, the local cache is left
			// untouched and the error is rethrown as a RuntimeException.
			updateTask.execute(() -> {
				//Set the value in the source (e.g. database)
				this.writeToSource(key, value);
				
				//Replicate locally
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
			
			// The boolean is the local replication result. The source has already been written
			// even when it is false.
			return (boolean) updateTask.execute(() -> {
				//Set the value in the source (e.g. database)
				this.writeToSource(key, value);
				
				//Replicate locally
				return super.put(key, value, wait, timeUnit);
			}, DEFAULT_LOCK_WAIT, DEFAULT_TIME_UNIT);
		}
		catch(Exception e) {
			throw new RuntimeException(String.format("Failed to update the value for %s", key), e);
		}
	}
	
	/**
	 * Takes no distributed lock and never writes to the source.
	 */
	@Override
	public void putNoWriteThrough(String key, V value) {
		super.put(key, value);
	}

	@Override
	public void invalidate(String key) {
		//Lock on the key to allow only one call, local or remote, to update at a time
		try {
			DistributedSynchronousTask updateTask = this.getUpdateTaskForKey(key);
			
			// The source entry is removed before the local one. A failure in removeFromSource
			// leaves the local value in place.
			updateTask.execute(() -> {
				//Invalidate the entry in the source (e.g. database)
				this.removeFromSource(key);
				
				//Invalidate locally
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
				//Invalidate the entry in the source (e.g. database)
				this.removeFromSource(key);
				
				//Invalidate locally
				return super.invalidate(key, wait, timeUnit);
			}, DEFAULT_LOCK_WAIT, DEFAULT_TIME_UNIT);
		}
		catch(Exception e) {
			throw new RuntimeException(String.format("Failed to invalidate the value for %s", key), e);
		}
	}
	
	/**
	 * Takes no distributed lock and never touches the source.
	 */
	@Override
	public void invalidateNoWriteThrough(String key) {
		super.invalidate(key);
	}
	
}
