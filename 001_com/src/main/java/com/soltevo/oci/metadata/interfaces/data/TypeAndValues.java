/*
 * Holds a Type together with zero, one or many values, kept in a single field to avoid allocating
 * a collection for the common single-value case. The addValue overloads validate each value and
 * may skip empty text and duplicates. A second value promotes the field to a list, and getValues
 * flattens whatever is stored into a list the caller supplies.
 */
package com.soltevo.oci.metadata.interfaces.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TypeAndValues {

    private final Type type;
    /**
     * Null means empty; a non-Collection object is the single value; a Collection holds two or
     * more values.
     */
    private Object     values = null;

    public TypeAndValues(Type type) {
        this.type = type;
    }

    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Clears the caller's list and fills it, then returns that same list so one buffer can be
     * reused across calls.
     */
    public List<Object> getValues(List<Object> result) {
        result.clear();
        if (values instanceof Collection) {
            result.addAll((Collection<?>) values);
        } else if (values != null) {
            result.add(values);
        }
        return result;
    }

    public TypeAndValues addValue(Object value, boolean addUniqueValue) {
        return addValue(value, addUniqueValue, true);
    }

    public TypeAndValues addValue(Object value, boolean addUniqueValue, boolean ignoreEmptyStrings) {
        // Rejecting collections keeps the rule that a stored Collection always means an internal
        // list of individual values.
        if ((value == null) || (value instanceof Collection)) {
            throw new IllegalArgumentException("Invalid value: " + value); //$NON-NLS-1$
        }

        // empty strings are not stored for text and keyword values
        if (ignoreEmptyStrings && ((getType() == Type.TEXT) || (getType() == Type.KEYWORD)) && "".equals(value)) { //$NON-NLS-1$
            return this;
        }

        if (isNull()) {
            values = value;
        } else if (values instanceof Collection) {
            // Duplicate detection uses contains, that is equals, and scans the list linearly.
            if (!addUniqueValue || !((Collection<?>) values).contains(value)) {
                ((Collection<Object>) values).add(value);
            }
        } else {
            // promote single value to a collection
            if (!addUniqueValue || !this.values.equals(value)) {
                // Example: adding "a" then "b" yields the list [a, b]. Adding "a" twice with
                // addUniqueValue true keeps the single value "a".
                Collection<Object> list = new ArrayList<>(2);
                list.add(values);
                list.add(value);
                values = list;
            }
        }
        return this;
    }

    public int countValues() {
        if (isNull()) {
            return 0;
        }
        // Returns 0 when empty, 1 for a bare value, or the list size.
        if (values instanceof Collection) {
            return ((Collection<?>) values).size();
        }
        return 1;
    }

    @Override
    public String toString() {
        return "TypeAndValues{" + "type=" + type + ", values=" + values + '}'; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean isNull() {
        return values == null;
    }

    public Object getObjectValue() {
        return values;
    }
}
