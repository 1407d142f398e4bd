package com.soltevo.ci.billing.model;

/**
 * Stand-in for the billing service's feature record (outside code, not available here): one
 * feature of a tenant's billing account and whether it is active (paid for).
 */
public class Feature {

	public enum ID {
		SERVICE_COLLECTOR, AHR
	}

	private final ID id;
	private final boolean active;

	public Feature(ID id, boolean active) {
		this.id = id;
		this.active = active;
	}

	public ID getId() {
		return id;
	}

	public boolean isActive() {
		return active;
	}
}
