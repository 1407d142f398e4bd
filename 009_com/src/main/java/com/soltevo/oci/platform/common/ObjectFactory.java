/*
 * Produces a new T on each call to createObject.
 */
package com.soltevo.oci.platform.common;

public interface ObjectFactory<T> {
    T createObject();
}
