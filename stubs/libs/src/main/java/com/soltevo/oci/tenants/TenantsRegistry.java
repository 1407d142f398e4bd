package com.soltevo.oci.tenants;

import com.soltevo.oci.cache.CacheUpdateListener;
import com.soltevo.oci.events.EventAction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the tenant service's tenants registry (outside code, not available here).
 *
 * It knows the tenants set up on this machine: the configured tenant (system property tenant.id or
 * environment variable TENANT_ID, see CurrentTenant) is live (ACTIVE). Changes reported by the
 * tenant service arrive through put, which stores the tenant and tells the registered listeners
 * (CREATE for a new tenant, UPDATE for a known one).
 */
public class TenantsRegistry {

	private static volatile TenantsRegistry INSTANCE;

	private final Map<String, Tenant> tenants = new ConcurrentHashMap<>();
	private final List<CacheUpdateListener<String, Tenant>> listeners = new CopyOnWriteArrayList<>();

	private TenantsRegistry() {
	}

	public static TenantsRegistry getInstance() {
		if (INSTANCE == null) {
			synchronized (TenantsRegistry.class) {
				if (INSTANCE == null) {
					INSTANCE = new TenantsRegistry();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * @return the tenant, or null when the tenant is neither configured here nor reported through put.
	 */
	public Tenant get(String tenantId) {
		Tenant tenant = tenants.get(tenantId);
		if (tenant == null && tenantId != null && tenantId.equals(CurrentTenant.getConfiguredTenant())) {
			tenant = tenants.computeIfAbsent(tenantId, id -> new Tenant(id, TenantStatus.ACTIVE));
		}
		return tenant;
	}

	public void put(Tenant tenant) {
		final Tenant previous = tenants.put(tenant.getTenantId(), tenant);
		final EventAction action = previous == null ? EventAction.CREATE : EventAction.UPDATE;
		listeners.forEach(listener -> listener.cacheModifiedCallback(tenant.getTenantId(), tenant, action));
	}

	public void registerListener(CacheUpdateListener<String, Tenant> listener) {
		listeners.add(listener);
	}
}
