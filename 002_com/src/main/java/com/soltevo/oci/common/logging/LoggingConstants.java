/*
 * Declares one shared public string constant for use as a lookup key.
 */
package com.soltevo.oci.common.logging;

public class LoggingConstants {
    public static final String TENANT_ID_CONTEXT_KEY = "REST_ACCESS_TENANT_ID_ATTR";
}
