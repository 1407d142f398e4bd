package com.soltevo.ci.billing.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the billing service's per-tenant feature set (outside code, not available here):
 * the features known for one tenant's billing account.
 */
public class TenantFeatures {

	private final String tenantId;
	private final Map<Feature.ID, Feature> features = new ConcurrentHashMap<>();

	public TenantFeatures(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * @return the feature, or null when the account does not list it.
	 */
	public Feature getFeature(Feature.ID id) {
		return features.get(id);
	}

	/**
	 * A copy of this set with the given feature added or replaced.
	 */
	public TenantFeatures with(Feature feature) {
		TenantFeatures copy = new TenantFeatures(tenantId);
		copy.features.putAll(features);
		copy.features.put(feature.getId(), feature);
		return copy;
	}
}
