/*
 * Callback that receives each cache change as key, value and event action.
 */
package com.soltevo.oci.cache;

import com.soltevo.oci.events.EventAction;

public interface CacheUpdateListener<K, V> {
	
	public void cacheModifiedCallback(K key, V value, EventAction action);

}
