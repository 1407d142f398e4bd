package com.soltevo.oci.jwt;

/**
 * Class that handles environment information
 *
 */
public interface EnvProvider {
    /**
     * Retrieve the environment property value.
     *
     * @param name property key
     * @return property value
     */
    String getEnv(String name);
}
