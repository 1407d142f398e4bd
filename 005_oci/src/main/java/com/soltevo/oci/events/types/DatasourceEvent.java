/*
 * Wraps a DatasourceData payload as a JSON data event typed DATASOURCE. Setting either the key or
 * the tenant id stores the tenant id and copies it into the "key" extension, so the two always
 * match.
 */
package com.soltevo.oci.events.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.soltevo.oci.data.DatasourceData;
import com.soltevo.oci.events.AbstractJsonDataEvent;
import com.soltevo.oci.events.KeyedEvent;

/**
 * Event carrying datasource data, keyed by tenant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasourceEvent extends AbstractJsonDataEvent<DatasourceData> implements KeyedEvent<DatasourceData> {
    public DatasourceEvent(final DatasourceData datasourceData) throws Exception {
        this.setEventType(EventType.DATASOURCE);
        this.setDataObject(datasourceData);
    }

    /**
     * Leaves the event type and payload unset, so a caller or deserializer must fill them through
     * setters.
     */
    public DatasourceEvent() {
    }

    @Override
    public void setTenantId(String key) {
        super.setTenantId(key);
        setExtension("key", key);
    }

    @Override
    public void setKey(String key) {
        setTenantId(key);
    }
}
