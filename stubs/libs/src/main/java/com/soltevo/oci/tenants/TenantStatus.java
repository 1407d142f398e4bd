package com.soltevo.oci.tenants;

/**
 * Stand-in for the tenant service's tenant states (outside code, not available here).
 */
public enum TenantStatus {
	ACTIVE, DELETING, DELETED
}
