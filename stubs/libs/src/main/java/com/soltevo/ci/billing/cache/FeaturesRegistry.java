package com.soltevo.ci.billing.cache;

import com.soltevo.ci.billing.model.Feature;
import com.soltevo.ci.billing.model.TenantFeatures;
import com.soltevo.oci.cache.CacheUpdateListener;
import com.soltevo.oci.events.EventAction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the billing service's features registry (outside code, not available here).
 *
 * No billing service can be reached from here, so every tenant is unpaid: get answers null (no
 * billing account) and no feature is active. Only a test's own call to setFeatureForTest gives a
 * tenant an account with a feature; it tells the registered listeners like a billing update would
 * (CREATE for a new account, UPDATE for a known one).
 */
public class FeaturesRegistry {

	private static volatile FeaturesRegistry INSTANCE;

	private final Map<String, TenantFeatures> accounts = new ConcurrentHashMap<>();
	private final List<CacheUpdateListener<String, TenantFeatures>> listeners = new CopyOnWriteArrayList<>();

	private FeaturesRegistry() {
	}

	public static FeaturesRegistry getInstance() {
		if (INSTANCE == null) {
			synchronized (FeaturesRegistry.class) {
				if (INSTANCE == null) {
					INSTANCE = new FeaturesRegistry();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * @return the tenant's features, or null when the tenant has no billing account (the default).
	 */
	public TenantFeatures get(String tenantId) {
		return accounts.get(tenantId);
	}

	public void registerListener(CacheUpdateListener<String, TenantFeatures> listener) {
		listeners.add(listener);
	}

	/**
	 * FOR TESTS ONLY: gives the tenant a billing account (if it has none) holding the feature with
	 * the given state, and notifies the listeners.
	 */
	public void setFeatureForTest(String tenantId, Feature.ID id, boolean active) {
		final TenantFeatures previous = accounts.get(tenantId);
		final TenantFeatures features = (previous == null ? new TenantFeatures(tenantId) : previous)
				.with(new Feature(id, active));
		accounts.put(tenantId, features);
		final EventAction action = previous == null ? EventAction.CREATE : EventAction.UPDATE;
		listeners.forEach(listener -> listener.cacheModifiedCallback(tenantId, features, action));
	}
}
