package com.soltevo.oci.properties;

import java.util.Optional;

/**
 * The properties that are injected into the container. We don't assume
 * anything about the availability of these properties and offer some APIs to
 * manipulate them. A system property takes precedence over the matching
 * environment variable (dots replaced by underscores, upper-cased).
 */
public class ContainerInjectedProperties {

    /**
     * Gets a String configuration property from the system properties or the
     * environment variables. It can be null.
     *
     * @param configProperty The properties name to retrieve.
     * @return The value of the property or null if unknown.
     */
    public static String getString(String configProperty) {
        return getString(configProperty, null);
    }

    /**
     * Gets a String configuration property from the system properties or the
     * environment variables. It can be null.
     *
     * @param configProperty The properties name to retrieve.
     * @param defaultValue   The default if the property is not found.
     * @return The value of the property or the default value if unknown.
     */
    public static String getString(String configProperty, String defaultValue) {
        // For example, "cache.ttl.seconds" is looked up in the environment as "CACHE_TTL_SECONDS".
        String configEnvName = configProperty.replaceAll("\\.", "_").toUpperCase();
        String envValue = System.getenv(configEnvName);
        // Order of precedence is the system property, then the environment variable, then the
        // default. An empty string from either source is returned as is.
        return System.getProperty(configProperty, (envValue != null ? envValue : defaultValue));
    }

    /**
     * Gets an Integer configuration property. The value is converted to the
     * appropriate format.
     *
     * @param configProperty The properties name to retrieve.
     * @param defaultValue   The default if the property is not found.
     * @return The value of the property or the default value if unknown.
     */
    public static Integer getInteger(String configProperty, String defaultValue) {
        String strVal = getString(configProperty, defaultValue);
        // The default is parsed as well, so it must be integer text or null. A non-numeric or
        // empty value throws NumberFormatException. The result is null only when no source and no
        // default is set.
        return (strVal != null ? Integer.valueOf(strVal) : null);
    }

    /**
     * Gets a Long configuration property. The value is converted to the
     * appropriate format.
     *
     * @param configProperty The properties name to retrieve.
     * @param defaultValue   The default if the property is not found.
     * @return The value of the property or the default value if unknown.
     */
    public static Long getLong(String configProperty, String defaultValue) {
        String strVal = getString(configProperty, defaultValue);
        // Non-numeric or empty text, including the default, throws NumberFormatException. The
        // result is null only when nothing is set.
        return (strVal != null ? Long.valueOf(strVal) : null);
    }

    /**
     * Gets a Double configuration property. The value is converted to the
     * appropriate format.
     *
     * @param configProperty The properties name to retrieve.
     * @param defaultValue   The default if the property is not found.
     * @return The value of the property or the default value if unknown.
     */
    public static Double getDouble(String configProperty, String defaultValue) {
        String strVal = getString(configProperty, defaultValue);
        // Accepts any text Double.valueOf parses, such as "1e3" giving 1000.0. Other text throws
        // NumberFormatException.
        return (strVal != null ? Double.valueOf(strVal) : null);
    }

    /**
     * Gets a Boolean configuration property. The value is converted to the
     * appropriate format.
     *
     * @param configProperty The properties name to retrieve.
     * @param defaultValue   The default if the property is not found.
     * @return The value of the property or the default value if unknown.
     */
    public static Boolean getBoolean(String configProperty, String defaultValue) {
        String strVal = getString(configProperty, defaultValue);
        // Never throws. Only "true", ignoring case, gives true, so "yes" or "1" gives false.
        return (strVal != null ? Boolean.valueOf(strVal) : null);
    }

    /**
     * Gets an Optional String configuration property. The value is wrapped in
     * an Optional.
     *
     * @param configProperty The properties name to retrieve.
     * @return The value of the property or an empty Optional if unknown.
     */
    public static Optional<String> getOptionalString(String configProperty) {
        String strVal = getString(configProperty, null);
        // Unlike the numeric variants, an empty string gives Optional.of("") rather than an empty
        // Optional.
        return (strVal == null ? Optional.empty() : Optional.of(strVal));
    }

    /**
     * Gets an Optional Integer configuration property. The value is wrapped in
     * an Optional and converted to the appropriate format.
     *
     * @param configProperty The properties name to retrieve.
     * @return The value of the property or an empty Optional if unknown or empty.
     */
    public static Optional<Integer> getOptionalInteger(String configProperty) {
        String strVal = getString(configProperty, null);
        // An empty string gives an empty Optional, but whitespace such as " " still throws
        // NumberFormatException.
        return (strVal != null && !strVal.isEmpty() ? Optional.of(Integer.valueOf(strVal)) : Optional.empty());
    }

    /**
     * Gets an Optional Long configuration property. The value is wrapped in
     * an Optional and converted to the appropriate format.
     *
     * @param configProperty The properties name to retrieve.
     * @return The value of the property or an empty Optional if unknown or empty.
     */
    public static Optional<Long> getOptionalLong(String configProperty) {
        String strVal = getString(configProperty, null);
        return (strVal != null && !strVal.isEmpty() ? Optional.of(Long.valueOf(strVal)) : Optional.empty());
    }

    /**
     * Gets an Optional Double configuration property. The value is wrapped in
     * an Optional and converted to the appropriate format.
     *
     * @param configProperty The properties name to retrieve.
     * @return The value of the property or an empty Optional if unknown or empty.
     */
    public static Optional<Double> getOptionalDouble(String configProperty) {
        String strVal = getString(configProperty, null);
        return (strVal != null && !strVal.isEmpty() ? Optional.of(Double.valueOf(strVal)) : Optional.empty());
    }

    /**
     * Gets an Optional Boolean configuration property. The value is wrapped in
     * an Optional and converted to the appropriate format.
     *
     * @param configProperty The properties name to retrieve.
     * @return The value of the property or an empty Optional if unknown or empty.
     */
    public static Optional<Boolean> getOptionalBoolean(String configProperty) {
        String strVal = getString(configProperty, null);
        // An empty string gives an empty Optional. Any other text besides "true", ignoring case,
        // gives Optional.of(false).
        return (strVal != null && !strVal.isEmpty() ? Optional.of(Boolean.valueOf(strVal)) : Optional.empty());
    }
}
