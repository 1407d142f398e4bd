/*
 * Fans each logged key and value out to every registered ProfilerStore. Only keys that begin with
 * an enabled prefix pass, or all keys once "*" is enabled. Each key's outcome is kept in one of
 * two caches, so the prefix scan runs once per key. isEnabled depends only on having at least one
 * store.
 */
package com.soltevo.oci.profiler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseProfiler implements Profiler {

	protected final Logger logger = Logger.getLogger(getClass().getName());

	private final String allWildcard = "*";

	private final Set<ProfilerStore> dataStores = new HashSet<ProfilerStore>(1);
	private final Set<String> enabledKeys = new HashSet<String>(1);

	private boolean allKeysEnabled = false;

	private final Set<String> enabledKeysCache = new HashSet<String>(1);
	private final Set<String> disabledKeysCache = new HashSet<String>(1);

	public void addStore(ProfilerStore dataStore) {
		dataStores.add(dataStore);
	}

	/**
	 * Adding prefixes can only widen what is enabled, so keys already found enabled stay cached,
	 * while the disabled cache is cleared so those keys are checked again.
	 */
	public void enableKeys(Set<String> keys) {
		if (keys != null) {
			enabledKeys.addAll(keys);
			disabledKeysCache.clear();
			for (String key : keys) {
				if (allWildcard.equals(key)) {
					allKeysEnabled = true;
					break;
				}
			}
		}
	}

	public boolean isEnabled() {
		return !dataStores.isEmpty();
	}

	public void shutdown() {
		for (ProfilerStore store : dataStores) {
			try {
				store.shutdown();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to shutdown profiler data store " + store.getClass().getName(), e);
			}
		}
		dataStores.clear();
		enabledKeys.clear();
		enabledKeysCache.clear();
		disabledKeysCache.clear();
	}

	public void finalize() {
		shutdown();
	}

	public void log(String key, Object value) {
		log(System.currentTimeMillis(), key, value);
	}

	public void log(long timestamp, String key, Object value) {

		if (!isEnabled()) return;

		if (key == null || value == null) {
			logger.log(Level.SEVERE, "Profiler cannot store null values");
			return;
		}
		key = key.trim();
		if (key.length() == 0) {
			logger.log(Level.SEVERE, "Profiler cannot store null values");
			return;
		}

		boolean keyEnabled = allKeysEnabled;
		// Keys are matched with startsWith, so prefix "eventbus" enables "eventbus.size". While no
		// prefix is enabled nothing is cached, and every key is dropped after a cheap check.
		if (!keyEnabled && !disabledKeysCache.contains(key)) {
			if (enabledKeysCache.contains(key)) {
				keyEnabled = true;
			} else {
				if (enabledKeys.size() > 0) {
					for (String k : enabledKeys) {
						if (key.startsWith(k)) {
							keyEnabled = true;
							enabledKeysCache.add(key);
							break;
						}
					}
					if (!keyEnabled) {
						disabledKeysCache.add(key);
					}
				}
			}
		}
		if (keyEnabled) {
			for (ProfilerStore store : dataStores) {
				try {
					// A failing store is logged, and the remaining stores still receive the value.
					store.store(timestamp, key, value);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Failed to store profiler data in " + store.getClass().getSimpleName() + ": " + e.getMessage());
				}
			}
		}

	}

	/**
	 * Hands the whole map to each store; unlike the single-key overload, it applies no key filter
	 * and no trimming.
	 */
	public void log(long timestamp, Map<String, Object> keyToValue) {

		if (!isEnabled()) return;

		if (keyToValue == null) {
			logger.log(Level.SEVERE, "Profiler cannot store null values");
			return;
		}

		for (ProfilerStore store : dataStores) {
			try {
				store.store(timestamp, keyToValue);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to store profiler data in " + store.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
	}

}
