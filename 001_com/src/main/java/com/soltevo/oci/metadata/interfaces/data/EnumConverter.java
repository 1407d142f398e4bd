package com.soltevo.oci.metadata.interfaces.data;

/**
 * Converter used to map a string name to an enum.
 */
public interface EnumConverter<E extends Enum<E>> {
    /**
     * MetaData.enumValueOf calls this instead of Enum.valueOf whenever a converter is set, passing
     * null and empty names through unchanged.
     */
    E restValueOf(String name);
}
