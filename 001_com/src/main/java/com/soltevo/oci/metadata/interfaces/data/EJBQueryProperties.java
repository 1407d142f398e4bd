/*
 * Describes a query target backed by an EJB, given by its JNDI name, its method name and whether
 * it takes a time range. It also collects the SearchMetaData entries registered against it. Only
 * classes in this package can add entries, and outside callers get a read-only view.
 */
package com.soltevo.oci.metadata.interfaces.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class EJBQueryProperties {
    private final String jndiName;
    private final String methodName;
    private final boolean isTimeRange;
    private final Collection<SearchMetaData> metaDataCollection = new ArrayList<SearchMetaData>();


    public EJBQueryProperties(String jndiName, String methodName, boolean isTimeRange) {
        this.jndiName = jndiName;
        this.methodName = methodName;
        this.isTimeRange = isTimeRange;
    }

    public String getJndiName() {
        return jndiName;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean isTimeRange() {
        return isTimeRange;
    }

    void registerMetaData(SearchMetaData metaData) {
        this.metaDataCollection.add(metaData);
    }

    public Collection<SearchMetaData> getMetaDataCollection() {
        // The view shows later registrations but rejects changes. Duplicates are kept because the
        // backing store is an ArrayList.
        return Collections.unmodifiableCollection(metaDataCollection);
    }

    @Override
    public String toString() {
        return "EJBQueryProperties{" +
                "jndiName='" + jndiName + '\'' +
                ", methodName='" + methodName + '\'' +
                ", isTimeRange=" + isTimeRange +
                '}';
    }

}
