/*
 * Keeps a whole map of values and reloads it in the background once it is older than cacheTime
 * milliseconds. On each get, the cache checks its age; if it has expired, get queues a refresh on
 * a single worker thread and answers from the current map without waiting. The refreshing flag
 * allows only one refresh to be pending at a time, and updateCache clears it when finished.
 */
package com.soltevo.oci.cache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimedCacheMap<K, V> {
    private static final Logger logger = LogManager.getLogger();

    private final ThrowingSupplier<Map<K, V>> updateTask;
    private final Map<K, V> map = new ConcurrentHashMap<>();
    private final AtomicLong cacheTime = new AtomicLong();
    private final AtomicInteger maxRetryCount = new AtomicInteger();
    /**
     * Starts at 0, so the map counts as expired on first use, and the first get usually returns
     * null while the initial load runs.
     */
    private final AtomicLong lastUpdate = new AtomicLong();
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicReference<Consumer<Map<K, V>>> updateCallback = new AtomicReference<>();
    public TimedCacheMap(ThrowingSupplier<Map<K, V>> updateTask, long cacheTime, int maxRetryCount) {
        this.updateTask = updateTask;
        this.cacheTime.set(cacheTime);
        this.maxRetryCount.set(maxRetryCount);
    }


    public void setUpdateCallback(Consumer<Map<K, V>>callback) {
        updateCallback.set(callback);
    }
    private void updateCache() {
        try {
            Map<K, V> update = null;
            // Tries at most maxRetryCount times and stops at the first call that doesn't throw;
            // with a count of 0 or a null result, the map is left unchanged.
            for (int i = 0; i < maxRetryCount.get(); ++i) {
                try {
                    update = updateTask.get();
                    break;
                } catch (Exception e) {
                    logger.error("Could not update cache (attempt {} / {})", i + 1, maxRetryCount, e);
                }
            }
            if (update == null) {
                return;
            }
            // New entries are written before stale keys are dropped, so a concurrent get never sees
            // an empty or partial map for keys present in both.
            map.putAll(update);
            map.keySet().retainAll(update.keySet());
            Consumer<Map<K, V>> callback = updateCallback.get();
            if (callback != null) {
                // The callback gets a read-only view of the loaded map, not the internal map.
                callback.accept(Collections.unmodifiableMap(update));
            }
        } finally {
            // Runs even when every attempt failed, so after a failed load the next try waits a
            // full cacheTime.
            lastUpdate.set(System.currentTimeMillis());
            refreshing.set(false);
        }
    }
    public void checkAndTriggerUpdate() {

        // compareAndSet lets only one caller queue a refresh while another is still pending.
        if (isExpired() && refreshing.compareAndSet(false, true)) {
            // queue a request to refresh later
            executor.execute(this::updateCache);
        }
    }


    public V get(K key) {
        checkAndTriggerUpdate();
        return map.get(key);
    }

    public V getOrDefault(K key, V value) {
        V v = get(key);
        if (v != null) {
            return v;
        }
        return value;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime.set(cacheTime);
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount.set(maxRetryCount);
    }

    public boolean isExpired() {
        // With cacheTime 60000 and the last update at 1000, the map is expired once the clock
        // passes 61000.
        return System.currentTimeMillis() - lastUpdate.get() > cacheTime.get();
    }

    public boolean isRefreshing() {
        return refreshing.get();
    }
    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }
}
