/*
 * Value kinds, where INT, LONG, FLOAT and DOUBLE count as numeric and BOOLEAN is checked on its
 * own.
 */
package com.soltevo.oci.metadata.interfaces.data;

import java.util.EnumSet;
import java.util.Set;

public enum Type {
	KEYWORD, TEXT,
	ENUM,
	INT, LONG,
	DOUBLE, FLOAT,
	BOOLEAN;

	private static final Set<Type> NUMERIC_TYPES = EnumSet.of(DOUBLE, INT, LONG, FLOAT);

	private Type() {
	}

	public boolean isNumericType() {
		return NUMERIC_TYPES.contains(this);
	}

	/**
	 * Null-tolerant form: a null type is not numeric.
	 */
	public static boolean isNumericType(final Type typeToCheck) {
		return typeToCheck != null && typeToCheck.isNumericType();
	}

	public boolean isBooleanType() {
		return this == BOOLEAN;
	}
}
