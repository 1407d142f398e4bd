/*
 * Creates objects of a fixed class by calling its public no-argument constructor through
 * reflection.
 */
package com.soltevo.oci.platform.common;

public class ReflectionBasedObjectFactory<T> implements ObjectFactory<T> {
    private Class<T> objectClass;

    public ReflectionBasedObjectFactory(Class<T> objectClass) {
        this.objectClass = objectClass;
    }

    @Override
    public T createObject() {
        try {
            return objectClass.getConstructor().newInstance();
        }catch (Exception ex) {
            throw new IllegalStateException("Failed to construct object for class " + objectClass);
        }
    }
}
