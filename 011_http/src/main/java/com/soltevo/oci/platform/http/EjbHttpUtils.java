/*
 * Holds the name of the header from which HttpClientAccess's interceptor reads the tenant id.
 */
package com.soltevo.oci.platform.http;

public class EjbHttpUtils {
    static final String TENANTID_HEADER_IDENTIFIER = "X-TenantId";
}
