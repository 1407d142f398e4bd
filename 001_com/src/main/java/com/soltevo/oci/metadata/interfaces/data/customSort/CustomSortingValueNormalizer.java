package com.soltevo.oci.metadata.interfaces.data.customSort;

/**
 * Custom value normalizer
 *
 */
public interface CustomSortingValueNormalizer<T> {

    /**
     * Normalizes a value for custom sorting
     * @param value the value to normalize
     * @return the normalized value
     */
    T normalize(T value);
}
