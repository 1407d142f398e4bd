package com.soltevo.oci.tenants;

/**
 * Stand-in for the tenant service's tenant record (outside code, not available here): a tenant id
 * and its status.
 */
public class Tenant {

	private final String tenantId;
	private final TenantStatus status;

	public Tenant(String tenantId, TenantStatus status) {
		this.tenantId = tenantId;
		this.status = status;
	}

	public String getTenantId() {
		return tenantId;
	}

	public TenantStatus getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "Tenant{" + tenantId + ", " + status + "}";
	}
}
