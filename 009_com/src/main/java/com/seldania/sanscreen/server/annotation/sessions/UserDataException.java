/*
 * An exception carrying a Type category so callers can tell kinds of user-data failure apart; any
 * constructor not given a Type records UNKNOWN_USER_DATA_EXCEPTION.
 */
package com.seldania.sanscreen.server.annotation.sessions;

import com.soltevo.oci.platform.common.interfaces.data.NestedStackTraceException;

public class UserDataException extends NestedStackTraceException {

	private static final long serialVersionUID = 1L;

	public static enum Type {
		DELETED_SYSTEM_ANNOTATION,
		DELETED_REFERENCED_ANNOTATION,
		DELETED_OR_UPDATED_REFERENCED_ANNOTATION_VALUE,
		UNKNOWN_USER_DATA_EXCEPTION,
		DUPLICATE_QUERY_BY_NAME,
		DELETED_REFERENCED_QUERY,
		INVALID_PARAMETER
	}

	/**
	 * Assigned only in the constructors, so it never changes after construction.
	 */
	private Type type;

	public UserDataException() {
		type = Type.UNKNOWN_USER_DATA_EXCEPTION;
	}

	public UserDataException(String msg) {
		this(msg, Type.UNKNOWN_USER_DATA_EXCEPTION);
	}

	public UserDataException(String msg, Throwable cause) {
		super(msg, cause);
		this.type = Type.UNKNOWN_USER_DATA_EXCEPTION;
	}

	/**
	 * The only constructor that takes a caller-chosen Type; the value is stored as given, without
	 * a null check.
	 */
	public UserDataException(String msg, Type type) {
		super(msg);
		this.type = type;
	}
	
	public Type getType() {
		return this.type;
	}
}
