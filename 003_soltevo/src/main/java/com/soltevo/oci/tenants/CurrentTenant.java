package com.soltevo.oci.tenants;

/**
 * Resolves the tenant Id from a fixed container setting first, then from a per-thread value.
 */
public class CurrentTenant {
    private static final ThreadLocal<String> threadTenantId = new ThreadLocal<>();

    private CurrentTenant() {
    }

    /**
     * If a fixed tenant Id is configured for this container, it is used. Otherwise,
     * the tenant Id set on the current thread is returned.
     *
     * @return the current tenant Id
     */
    public static String getCurrentTenantId() {
        String tenantId = getConfiguredTenant();
        // While a tenant is configured, the thread value is ignored, so setThreadTenantId has no
        // effect here.
        return (tenantId != null ? tenantId : threadTenantId.get());
    }

    /**
     * Checks the fixed-tenant configuration without checking to see if a tenant is set on a thread.
     */
    public static String getConfiguredTenant() {
        // The system property "tenant.id" wins over the TENANT_ID environment variable. Both are
        // read on every call.
        return System.getProperty("tenant.id", System.getenv("TENANT_ID"));
    }

    /**
     * Sets the tenant Id for the currently running thread. This should be done
     * with caution since threads can be re-used elsewhere.
     *
     * @param tenantId The tenant Id to associate to the thread.
     */
    public static void setThreadTenantId(String tenantId) {
        threadTenantId.set(tenantId);
    }

    /**
     * Clear the tenant Id from the currently running thread.
     *
     */
    public static void clearThreadTenantId() {
        // On pooled threads, call this after the work for a tenant ends, or the next task on that
        // thread sees the old tenant.
        threadTenantId.remove();
    }
}
