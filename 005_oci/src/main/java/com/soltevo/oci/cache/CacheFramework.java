/*
 * Keeps a static, process-wide list of cache instances so they can be shut down together. A shared
 * flag switches tracking on and off, trackInstance adds a cache only while that flag is set, and
 * cleanUpInstances calls cleanUp on each tracked cache and then empties the list.
 */
package com.soltevo.oci.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheFramework {
	
	private final static transient Logger logger = LoggerFactory.getLogger(CacheFramework.class);
	
	private static AtomicBoolean trackInstances = new AtomicBoolean(false);
	private static List<Cache> trackedInstances = Collections.synchronizedList(new ArrayList<>());
	
	public static void startInstanceTracking() {
		logger.info("Enabling cache instance tracking!");
		trackInstances.set(true);
	}
	
	public static void stopInstanceTracking() {
		trackInstances.set(false);
		logger.info("Disabled cache instance tracking!");
	}
	
	public static void trackInstance(Cache cache) {
		// A cache passed in while tracking is off is not added, so a later cleanUpInstances call
		// never reaches it.
		if(trackInstances.get()) {
			logger.info(String.format("Tracking cache instance: %s[%s]", cache.getClass().getSimpleName(), cache.getCacheId()));
			trackedInstances.add(cache);
		}
	}
	
	public static void cleanUpInstances() {
		logger.info("Starting cache instance cleanup...");
		trackedInstances.forEach((c) -> {
			logger.info(String.format("Cleaning up cache instance: %s[%s]", c.getClass().getSimpleName(), c.getCacheId()));
			c.cleanUp();
		});
		trackedInstances.clear();
		logger.info("Finished cleaningup cache instances.");
	}

}
