package com.soltevo.oci.platform.common;

import java.util.Date;

public class ServerConstant {

	/**
	 * Holds only static members, so instances are never created.
	 */
	private ServerConstant() {
	}

	/**
	 * It is null id number. This value is used to identify null db object id.
	 *
	 * @deprecated use null for null ids
	 */
	@Deprecated
	public static final long NULL_ID = -1;

	/**
	 * Boxed form of NULL_ID.
	 *
	 * @deprecated use null for null ids.
	 */
	@Deprecated
	public static final Long LONG_NULL_ID = NULL_ID;

	/**
	 * End date in millis: 5000000000000L
	 *
	 * @deprecated
	 */
	@Deprecated
	public static final long END_DATE = 5000000000000L;

	/**
	 * @deprecated
	 */
	@Deprecated
	public static final Date END_DATE_OBJECT = new Date(END_DATE);

	/**
	 * Use this value (-1) for not use history.
	 */
	public static final long NO_HISTORY = -1;

	/**
	 * @deprecated
	 */
	@Deprecated
	public static final Long MERGE_ORIGINATOR = LONG_NULL_ID;

	public static final double NULL_SAMPLE_VALUE = -1d;

	public static final String MANAGED_THREAD_FACTORY_JNDI_NAME = "java:jboss/ee/concurrency/factory/default";

	/**
	 * Name of Jboss managed executor service instance.
	 */
	public static final String MANAGED_EXECUTOR_JNDI_NAME = "java:jboss/ee/concurrency/executor/default";

	@Deprecated
	public static final transient String HTTPS_JNDI_BINDING_PREFIX = "Https";

	/**
	 * Validates if long value represents null.
	 *
	 * @param id the object id to check.
	 * @return true if object id represents null.
	 * @deprecated use null for null ids
	 */
	@Deprecated
	public static boolean isNullId(final Long id) {
		// Calling equals on the constant keeps this null-safe: a null id gives false rather than
		// an exception.
		return LONG_NULL_ID.equals(id);
	}

	/**
	 * Validate that object id was set and is not null. Calls isNullId() with inverted result.
	 *
	 * @param id the object id to check.
	 * @return true if object id represents not null.
	 * @deprecated use null for null ids
	 */
	@Deprecated
	public static boolean notNullId(final Long id) {
		// A null id counts as set here, because isNullId(null) is false; only -1 is treated as
		// unset.
		return !isNullId(id);
	}
}
