package com.soltevo.oci.cache.client;

/**
 * This class is raised when failed due to Http 404 error
 *
 */
@Deprecated
public class HttpRequestClientNotFoundException extends Exception {

}
