/*
 * An event that carries a SearchMetaDataRegistryState as JSON data. Setting the tenant also stamps
 * it as the event's key and shard extensions, so setKey and setTenantId have the same effect.
 */
package com.soltevo.oci.metadata.interfaces.cache;

import com.soltevo.oci.events.AbstractJsonDataEvent;
import com.soltevo.oci.events.KeyedEvent;
import com.soltevo.oci.events.types.EventType;

public class SearchMetaDataRegistryStateEvent extends AbstractJsonDataEvent<SearchMetaDataRegistryState> implements KeyedEvent<SearchMetaDataRegistryState> {

    public static EventType TYPE = new EventType(SearchMetaDataRegistryStateEvent.class.getSimpleName());

    public SearchMetaDataRegistryStateEvent() {
        setEventType(TYPE);
    }

    @Override
    public void setTenantId(String tenantId) {
        super.setTenantId(tenantId);
        // Because this override is what setKey calls, every tenant change keeps both extensions in
        // step.
        setExtension("key", tenantId);
        setExtension("SHARD_ID", tenantId);
    }

    public void setKey(String key) {
        setTenantId(key);
    }

}
