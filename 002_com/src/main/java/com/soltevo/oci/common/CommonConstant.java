package com.soltevo.oci.common;

import java.util.Date;

/**
 * <p>
 * Class encapsulates common value.
 * </p>
 *
 * @see Object
 *
 */
@SuppressWarnings({"PublicInnerClass"})
public final class CommonConstant {
    /**
     * Constant representing an undefined ID value. Useful for invalid or non-existent DBIDs.
     */
    public static final long NULL_ID = -1L;
    // Boxed form of NULL_ID, so isNullId can compare values with equals rather than Long reference
    // identity.
    public static final Long LONG_NULL_ID = -1L;
    public static final double NULL_SAMPLE_VALUE = -1D;
    public static final long NO_HISTORY = -1L;

    public static final String MANAGED_THREAD_FACTORY_JNDI_NAME = "java:jboss/ee/concurrency/factory/default";
    public static final String UNKNOWN_ORIGINATOR_NAME = "Unknown";

    // Date reads this as milliseconds since the epoch. The Date and String forms below are derived
    // from it, so only this value needs changing.
    public static final long END_DATE = 5_000_000_000_000L;
    public static final Date END_DATE_OBJECT = new Date(END_DATE);
    public static final String END_DATE_STRING = Long.toString(END_DATE);
    // Evaluates to "-1".
    public static final String NULL_ID_STRING = Long.toString(NULL_ID);

    /** Originator of possible resulting merge alert session */
    public static final Long MERGE_ORIGINATOR = -1L;

    public static final String HTTPS_JNDI_BINDING_PREFIX = "Https";

    public static final String SQL_METADATA_FILENAME = "sqlMetadata.txt";

    public static final long DEFAULT_CAPACITY_MB = -1L;
    public static final float DEFAULT_STORAGEPOOL_DEDUPE_SAVINGS = 0.0F;
    public static final float DEFAULT_STORAGEPOOL_COMPRESSION_SAVINGS = 0.0F;

    /**
     * Switch default priority unless otherwise provided
     */
    public static final int SWITCH_DEFAULT_PRIORITY = 2;

    public static final String EMPTY_STRING = "";

    /**
     * Suppress default constructor for noninstantiability
     */
    private CommonConstant() {
    }

    /**
     * Test whether the ID contains the null ID value.
     *
     * @param id the long value to check
     * @return true if the ID is the null ID
     */
    public static boolean isNullId(Long id) {
        // A null id is not the null ID, so isNullId(null) is false and notNullId(null) is true.
        return LONG_NULL_ID.equals(id);
    }

    /**
     * Test whether the ID does not contain the null ID value.
     *
     * @param id the long value to check
     * @return true if the ID is not the null ID
     */
    public static boolean notNullId(Long id) {
        return !isNullId(id);
    }

    /**
     * Check an ID object, and if it is null, return the null ID constant
     * @param id the ID object (Long) to test
     * @return the ID, or the NULL ID constant if the ID is null
     */
    public static Long idOrNullIdConstant(Long id) {
        // Maps null to -1 so callers always get a non-null Long to store or compare.
        return (id == null) ? LONG_NULL_ID : id;
    }

}
