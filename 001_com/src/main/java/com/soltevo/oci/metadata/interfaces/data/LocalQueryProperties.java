/*
 * Collects the SearchMetaData entries registered for local querying and has no other settings.
 * Entries are added only through the package-private registerMetaData, and callers read them
 * through an unmodifiable view.
 */
package com.soltevo.oci.metadata.interfaces.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LocalQueryProperties {
    private final Collection<SearchMetaData> metaDataCollection = new ArrayList<SearchMetaData>();


    void registerMetaData(SearchMetaData metaData) {
        this.metaDataCollection.add(metaData);
    }

    public Collection<SearchMetaData> getMetaDataCollection() {
        return Collections.unmodifiableCollection(metaDataCollection);
    }

    @Override
    public String toString() {
        return "LocalQueryProperties{" +
                '}';
    }

}
